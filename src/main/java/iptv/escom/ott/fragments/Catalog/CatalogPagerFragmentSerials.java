/*
 * Shows the serial catalog in two levels on one list: the serials with a letter index and, once
 * one is opened, its episodes. catalog_id holds the level, -1 for the serial list and otherwise
 * the opened serial's id, and setCatalogs loads the matching entries. The constructor restores the
 * level and row from the activity's saved selection. onCreateView builds the list in a posted
 * task, and its key listener opens a serial, plays an episode or steps back up. Each of these
 * moves writes the selection back to the activity, so the catalog reopens where the user left it.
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

public class CatalogPagerFragmentSerials extends ListFragment
{
    int position;
    /**
     * Row selected when the list is built, taken from pos or pos_parent of a saved serial
     * selection.
     */
    int currentPos;
    /**
     * -1 while the serial list is shown; otherwise the id of the opened serial whose episodes fill
     * the list.
     */
    Integer catalog_id;
    MainExoPlayerActivity context;
    CatalogAdapter catalogAdapter;
    List<CatalogData> catalogs;
    private Map<String, Integer> mapIndex;
    private LinearLayout indexLayout;
    private ListView listView;
    ProgressBar progressBar;
    /**
     * Parent catalog fragment, told of page and title changes through onChangePager.
     */
    CatalogFragment catalogFragment;

    /**
     * The fragment manager re-creates the page with this one; onCreateView then takes the
     * activity and the catalog fragment that hold it.
     */
    public CatalogPagerFragmentSerials()
    {
        // Position 1 is this page's place in the pager; Left from the index targets position - 1.
        this(null, 1, new CatalogFragment());
    }

    @SuppressLint("ValidFragment")
    public CatalogPagerFragmentSerials(MainExoPlayerActivity context, int position, CatalogFragment catalogFragment)
    {
        this.context = context;
        this.catalogAdapter = catalogFragment.adapter;
        // Starts at the serial list unless the saved selection says otherwise.
        this.catalog_id = -1;
        this.position = position;
        this.currentPos = 0;

        // Browse catalog if last selected
        try
        {
            if (this.context != null)
            {
                if (this.context.getLastSelectCatalog() != null)
                {
                    JSONObject lastCatalog = this.context.getLastSelectCatalog();

                    String type = "";
                    // A missing type leaves the string empty, so nothing is restored and no
                    // exception is thrown.
                    if (lastCatalog.has("type"))
                    {
                        type = lastCatalog.getString("type");
                    }
                    if (type.equals(CatalogType.Serial.name()))
                    {
                        // If pos or pos_parent is missing after this read, the exception leaves
                        // catalog_id set and currentPos at 0.
                        this.catalog_id = lastCatalog.getInt("catalog_id");

                        // Picks the row key by level. Saved catalog_id 42 with pos 3 reopens
                        // inside serial 42 at row 3, while catalog_id -1 with pos_parent 5 reopens
                        // the serial list at row 5.
                        this.currentPos = lastCatalog.getInt(this.catalog_id == -1 ? "pos_parent" : "pos");
                    }
                }
            }
        } catch (JSONException e)
        {
        }
        final Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the restored catalog_id, so a reopened serial loads its episodes directly.
                setCatalogs();
                if (catalogs != null)
                {
                    // The map is built even for an episode list, but displayIndex is only called
                    // at the serial level.
                    mapIndex = catalogAdapter.getIndexList(catalogs);
                }
            }
        });
        this.catalogFragment = catalogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        if (context == null)
        {
            context = (MainExoPlayerActivity) getActivity();
            // A re-created page gets its activity here and finds the catalog fragment holding the
            // pager by its container id.
            catalogFragment = (CatalogFragment) context.getSupportFragmentManager().findFragmentById(R.id.framelayout_catalog);
        }
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        // When both posts use the main looper, this runnable is queued behind the constructor's,
        // so catalogs are loaded before the adapter is built.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listView = view.findViewById(android.R.id.list);
                indexLayout = view.findViewById(R.id.list_index);
                CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.Serial);
                // Inside a serial the adapter is told which serial it shows.
                if (catalog_id != -1)
                {
                    adapter.setCatalog_id(catalog_id);
                }
                listView.setAdapter(adapter);
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                listView.setSelection(currentPos);
                // The letter index is shown only for the serial list; inside a serial it is hidden
                // and Left stays on the list.
                if (catalog_id == -1)
                {
                    displayIndex();
                    indexLayout.setVisibility(View.VISIBLE);
                    listView.setNextFocusLeftId(indexLayout.getId());
                } else
                {
                    indexLayout.setVisibility(View.GONE);
                    listView.setNextFocusLeftId(listView.getId());
                }
                listView.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Only key-down is handled, so one press acts once.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        {
                            // No selection gives a negative position, which is treated as row 0.
                            int selectPosition = listView != null && listView.getSelectedItemPosition() >= 0 ? listView.getSelectedItemPosition() : 0;
                            try
                            {
                                if (catalogs.size() > 0)
                                {
                                    CatalogData catalog = catalogs.get(selectPosition);
                                    EPGEvent event1 = catalog.getEvent();

                                    // Inside a serial: play the selected item
                                    if (catalog_id != -1)
                                    {
                                        try
                                        {
                                            // An existing serial record is updated in place,
                                            // keeping its pos_parent so Back later returns to the
                                            // same serial row; otherwise a new record starts with
                                            // pos_parent 0.
                                            if (context.getLastSelectCatalog() != null && context.getLastSelectCatalog().has("type") && context.getLastSelectCatalog()
                                                    .getString("type")
                                                    .equals(CatalogType.Serial.name()))
                                            {

                                                JSONObject data = context.getLastSelectCatalog();

                                                data.put("pos", getSelectedItemPosition());
                                                data.put("catalog_id", catalog_id);
                                                data.put("title", event1.getTitle());
                                                context.setLastSelectCatalog(data);

                                            } else
                                            {
                                                JSONObject data = new JSONObject();
                                                data.put("type", CatalogType.Serial.name());
                                                data.put("pos_parent", 0);
                                                data.put("pos", getSelectedItemPosition());
                                                data.put("catalog_id", catalog_id);
                                                data.put("title", event1.getTitle());
                                                context.setLastSelectCatalog(data);
                                            }
                                        } catch (JSONException e)
                                        {
                                        }
                                        EPGChannel epgChannel = catalog.getChannel();
                                        context.changeChannelByPin(epgChannel, event1, 0, true);
                                        // Closes the catalog after starting playback; returning
                                        // true keeps the press from reaching the list.
                                        onBack(true);
                                        return true;
                                    } else
                                    {
                                        // Top level: open the selected serial
                                        indexLayout.setVisibility(View.GONE);
                                        listView.setNextFocusLeftId(listView.getId());

                                        // The serial's id is cast to int and becomes the new
                                        // level.
                                        catalog_id = (int) catalog.getId();
                                        listView.invalidate();
                                        // Passes this page's position and the serial's title to
                                        // the catalog fragment.
                                        catalogFragment.onChangePager(position, event1.getTitle());

                                        // With catalog_id now set, this loads the serial's
                                        // episodes, which then replace the adapter's items.
                                        setCatalogs();

                                        adapter.setCatalog_id(catalog_id);
                                        adapter.setItems(catalogs);
                                        adapter.notifyDataSetChanged();
                                        try
                                        {
                                            // Records the serial row as pos_parent with catalog_id
                                            // -1, so reopening now lands on the serial list at
                                            // that serial. The serial's id is saved only once an
                                            // episode is played.
                                            JSONObject data = new JSONObject();
                                            data.put("type", CatalogType.Serial.name());
                                            data.put("pos_parent", getSelectedItemPosition());
                                            data.put("pos", 0);
                                            data.put("catalog_id", -1);
                                            data.put("title", "");
                                            context.setLastSelectCatalog(data);
                                        } catch (JSONException e)
                                        {
                                        }
                                    }
                                }

                            } catch (Exception e)
                            {
                            }
                            // Any exception in this branch, such as a null catalogs, is ignored,
                            // and the press still counts as handled.
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            // Inside a serial: return to the serial list
                            if (catalog_id != -1)
                            {
                                // The level is reset first, so setCatalogs below loads the serials
                                // again.
                                catalog_id = -1;
                                indexLayout.setVisibility(View.VISIBLE);
                                listView.setNextFocusLeftId(indexLayout.getId());

                                // The page title returns to the serial label.
                                catalogFragment.onChangePager(position, context.getResources().getString(R.string.serial));
                                if (context != null)
                                {
                                    try
                                    {
                                        JSONObject lastCatalog = context.getLastSelectCatalog();
                                        if (lastCatalog.getString("type").equals(CatalogType.Serial.name()))
                                        {
                                            // Restores the serial row saved when the serial was
                                            // opened; pos_parent 5 selects row 5 again.
                                            currentPos = lastCatalog.getInt("pos_parent");
                                        }
                                    } catch (JSONException e)
                                    {
                                    }
                                }
                                setCatalogs();

                                // Always true here because catalog_id was just reset, so the index
                                // is rebuilt from the fresh list.
                                if (catalog_id == -1)
                                {
                                    mapIndex = catalogAdapter.getIndexList(catalogs);
                                    displayIndex();
                                }

                                adapter.setCatalog_id(catalog_id);
                                adapter.setItems(catalogs);

                                adapter.notifyDataSetChanged();
                                if (listView != null)
                                {
                                    // Applies the restored row once the adapter holds the serial
                                    // list again.
                                    listView.setSelection(currentPos);
                                }
                            } else
                            {
                                // At the serial list, Back closes the whole catalog.
                                onBack(false);
                            }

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
                        // Arrows and other keys go to the ListView's own handling.
                        return false;
                    }
                });
                // Hides the spinner in a later message on the view's queue, after the adapter is
                // set.
                view.post(() -> {
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
        return view;
    }

    /**
     * Removes every non-null fragment the activity's support manager holds, calling
     * setAllowCatalogFragment and showTV before each removal. isSkip is true after playback and
     * false for Back. Any exception ends the loop silently.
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

    /**
     * Chooses the source by level: all serial entries when catalog_id is -1, otherwise the
     * sub-entries of that serial.
     */
    private void setCatalogs()
    {
        catalogs = catalog_id == -1 ? catalogAdapter.getAllEvents(CatalogType.Serial) : catalogAdapter.getAllSubEvents(catalog_id, CatalogType.Serial);
    }

    private void displayIndex()
    {
        // Letters from an earlier call are removed first, so Back from a serial shows one set.
        indexLayout.removeAllViews();
        // An empty map leaves the container cleared and shows no letters.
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
                        // Right hands focus back to the serial list.
                        listView.requestFocus();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
                        // Left also tells the catalog fragment to show the previous page under the
                        // film label, so from position 1 it targets page 0. Returning false lets
                        // the default focus search run as well.
                        catalogFragment.onChangePager(position - 1, getResources().getString(R.string.film));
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
                        // From the index, Back always closes the catalog, even though the list's
                        // own Back handles levels.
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
