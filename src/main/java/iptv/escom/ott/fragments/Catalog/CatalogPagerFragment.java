/*
 * Shows the film catalog as a remote-driven list with a letter index beside it. The constructor
 * restores the last film row from the activity's saved selection. It also posts a task that loads
 * the film entries and their letter-to-row map. onCreateView posts a second task that builds the
 * list adapter, selects the restored row and draws the index. Pressing enter on a film saves its
 * row back to the activity, starts playback through the activity and closes every fragment via
 * onBack; Back closes without playing.
 */
package iptv.escom.ott.fragments.Catalog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.adapters.CatalogAdapter;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.CatalogData;
import iptv.escom.ott.models.CatalogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogPagerFragment extends ListFragment
{
    int position;
    /**
     * Row selected when the list is built; 0 unless a saved film selection supplies pos_parent.
     */
    int currentPos;
    /**
     * Hosting activity; null after the default constructor until onCreateView fills it from
     * getActivity.
     */
    MainExoPlayerActivity context;
    CatalogAdapter catalogAdapter;
    /**
     * Film entries, filled by the constructor's posted task; null until that task runs, or if the
     * adapter returns none.
     */
    List<CatalogData> catalogs;
    /**
     * Map from each letter to its first row, used by the index buttons; stays null when catalogs
     * is null.
     */
    private Map<String, Integer> mapIndex;
    private LinearLayout indexLayout;
    private ListView listView;
    ProgressBar progressBar;

    /**
     * The fragment manager re-creates the page with this one; onCreateView then takes the
     * activity that holds it.
     */
    public CatalogPagerFragment()
    {
        // A fresh CatalogFragment supplies the adapter, and the null activity skips restoring the
        // saved row.
        this(null, 0, new CatalogFragment());
    }

    @SuppressLint("ValidFragment")
    public CatalogPagerFragment(MainExoPlayerActivity context, int position, CatalogFragment fragment)
    {
        this.context = context;
        this.catalogAdapter = fragment.adapter;
        this.position = position;
        this.currentPos = 0;
        try
        {
            if (this.context != null)
            {
                if (this.context.getLastSelectCatalog() != null)
                {
                    JSONObject lastCatalog = this.context.getLastSelectCatalog();
                    // Only a saved selection of type Film restores the row, so a saved serial
                    // selection leaves currentPos at 0. A missing key throws JSONException, which
                    // is printed and also leaves the row at 0.
                    if (lastCatalog.getString("type").equals(CatalogType.Film.name()))
                    {
                        this.currentPos = lastCatalog.getInt("pos_parent");
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The Handler binds to the constructing thread's looper, so loading runs as a later
        // message on that thread rather than inside the constructor.
        final Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                catalogs = catalogAdapter.getAllEvents(CatalogType.Film);
                if (catalogs != null)
                {
                    mapIndex = catalogAdapter.getIndexList(catalogs);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        // A page re-created through the default constructor has no activity yet, so it takes the
        // hosting one here.
        if (context == null)
            context = (MainExoPlayerActivity) getActivity();
        indexLayout = view.findViewById(R.id.list_index);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        // When both posts use the main looper, this runnable is queued behind the constructor's,
        // so catalogs and mapIndex are set before the list is built.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listView = view.findViewById(android.R.id.list);

                CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.Film);
                listView.setAdapter(adapter);
                // Up and down focus point at the list itself, so the remote's vertical keys stay
                // inside the list at its ends.
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                // Selects the restored film row, for example row 7 when the saved pos_parent was
                // 7.
                listView.setSelection(currentPos);
                displayIndex();
                listView.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Only key-down is handled, so one press acts once and key-up falls
                        // through unhandled.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        {
                            // A negative position, as when nothing is selected, is treated as row
                            // 0.
                            int selectPosition = listView != null && listView.getSelectedItemPosition() >= 0 ? listView.getSelectedItemPosition() : 0;
                            try
                            {
                                // A null catalogs throws here, and the outer catch ignores it, so
                                // enter then does nothing.
                                if (catalogs.size() > 0)
                                {
                                    CatalogData catalog = catalogs.get(selectPosition);
                                    EPGEvent event1 = catalog.getEvent();
                                    EPGChannel epgChannel = catalog.getChannel();

                                    // Remember the selection so the catalog reopens at it
                                    try
                                    {
                                        // Only type and pos_parent are read back by the
                                        // constructor; the other keys hold their top-level values.
                                        JSONObject data = new JSONObject();
                                        data.put("type", CatalogType.Film.name());
                                        data.put("pos_parent", getSelectedItemPosition());
                                        data.put("pos", 0);
                                        data.put("catalog_id", -1);
                                        data.put("title", "");
                                        context.setLastSelectCatalog(data);
                                    } catch (JSONException e)
                                    {
                                    }
                                    context.changeChannelByPin(epgChannel, event1, 0, true);

                                    // Closes the catalog with isSkip true, which onBack hands to
                                    // setAllowCatalogFragment; Back passes false.
                                    onBack(true);
                                }

                            } catch (Exception e)
                            {
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            onBack(false);
                            return true;
                        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME
                                || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
                                || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                                || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH))
                        {
                            // Home, settings and app-switch presses are consumed, so the list does
                            // not act on them.
                            return true;
                        }
                        // Arrows and other keys are left to the ListView's own navigation; the
                        // enter branch also ends here.
                        return false;
                    }
                });
                // Hides the spinner in a later message on the view's queue, after the adapter and
                // index are in place.
                view.post(() -> {
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
        return view;
    }

    /**
     * Removes every non-null fragment the activity's support manager holds, this page included,
     * and calls setAllowCatalogFragment and showTV before each removal. commitAllowingStateLoss
     * lets the removal go through even after the activity's state is saved. Any exception ends the
     * loop silently.
     */
    private void onBack(boolean isSkip)
    {
        try
        {
            List<Fragment> fs = context.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fs)
            {
                if (fragment != null)
                {
                    context.setAllowCatalogFragment(isSkip);
                    context.showTV();
                    context.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }
        } catch (Exception error)
        {
        }
    }

    private void displayIndex()
    {
        // With no letters there is nothing to show, so the index stays empty.
        if (mapIndex == null || mapIndex.isEmpty()) return;

        // Letters appear in the map's own key order.
        ArrayList<String> indexList = new ArrayList<String>(mapIndex.keySet());
        for (String index : indexList)
        {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.fragment_catalog_alphabet_indicator, null);
            textView.setText(index);
            textView.setFocusable(true);
            textView.setClickable(true);
            // The focused letter is highlighted and grows from 25 to 30 sp, so the remote user can
            // see where focus is.
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean isFocused)
                {
                    TextView textView = (TextView) view;
                    if (isFocused)
                    {
                        view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryActive));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    } else
                    {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    }
                }
            });
            textView.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    // Up and down are left to the default focus search, which moves between
                    // letters.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                    {
                        return false;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
                    {
                        // Right hands focus back to the film list.
                        listView.requestFocus();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
                        return false;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        // Jump the list to the first item of the chosen letter
                        TextView textView = (TextView) view;
                        // The map gives the first row of the letter, so a letter mapped to 12
                        // selects row 12. The branch then falls through to the final return true.
                        getListView().setSelection(mapIndex.get(textView.getText()));
                    } else if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        onBack(false);
                        return true;
                    } else if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME
                            || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
                            || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                            || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH))
                    {
                        return true;
                    }
                    // Any other key is consumed.
                    return true;
                }
            });
            indexLayout.addView(textView);
        }
        // Up and down at the ends of the column point back at the container, which keeps focus in
        // the index.
        indexLayout.setNextFocusDownId(indexLayout.getId());
        indexLayout.setNextFocusUpId(indexLayout.getId());
        // The index container consumes every key press
        indexLayout.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Key-up events return false; both branches below return true for key-down.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                {
                } else
                {
                    return true;
                }
                return true;
            }
        });
    }
}
