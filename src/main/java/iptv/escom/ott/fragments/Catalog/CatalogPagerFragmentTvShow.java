/*
 * Shows one page of the catalog pager as a two-level list of TV show entries, with an alphabet
 * index beside the top level. The constructor reads the activity's last saved selection to decide
 * whether to open at the top level (catalog_id -1) or inside one entry, then posts loading of the
 * entries and the index map. onCreateView posts building of the list adapter and its key handling.
 * Enter on a top-level row descends into that entry's sub-events, Enter on a sub-level row changes
 * the channel and closes the catalog, and Back climbs one level or closes. Each move writes a JSON
 * record back to the activity so the position can be restored when the page is built again.
 */
package iptv.escom.ott.fragments.Catalog;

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

// Title: CatalogPagerFragmentTvShow
// Description: Fragment used in the TvShow section of CatalogFragment.
// Inherits from: ListFragment
// Implements: -
public class CatalogPagerFragmentTvShow extends ListFragment {

    /**
     * Taken from the catalog fragment; supplies top-level entries, sub-events and the
     * letter-to-position map.
     */
    CatalogAdapter catalogAdapter;
    /**
     * Entries currently shown; setCatalogs replaces it whenever catalog_id changes, and the
     * adapter is then given the new list.
     */
    List<CatalogData> catalogs;
    ProgressBar progressBar;
    MainExoPlayerActivity context;
    /**
     * Maps each index letter to a list position; built from top-level entries only, read by
     * displayIndex and by each letter's Enter handler.
     */
    private Map<String, Integer> mapIndex;
    private LinearLayout indexLayout;
    /**
     * Row selected when the list is first shown and when Back returns to the top level.
     */
    int currentPos;
    /**
     * -1 means the top level is shown; any other value is the id of the entry whose sub-events are
     * listed.
     */
    Integer catalog_id;
    /**
     * Index of this page in the pager; passed to onChangePager, and position - 1 is used for the
     * page to the left.
     */
    int position;
    private ListView listView;
    CatalogFragment catalogFragment;

    // The fragment manager re-creates the page with this one; onCreateView then takes the
    // activity and the catalog fragment that hold it.
    public CatalogPagerFragmentTvShow() {
        this(null, 2, new CatalogFragment());
    }

    /**
     * Restores the saved level from the activity's record, but only when its type is TvShow.
     * Example: {"type":"TvShow","catalog_id":-1,"pos_parent":4} opens the top level at row 4,
     * while catalog_id 12 with pos 3 opens inside entry 12 at row 3. Records of another type keep
     * the defaults, top level at row 0.
     */
    public CatalogPagerFragmentTvShow(MainExoPlayerActivity context, int pos, CatalogFragment catalogFragment) {
        this.context = context;
        this.catalogAdapter = catalogFragment.adapter;
        this.catalog_id = -1;
        this.position = pos;
        this.currentPos = 0;
        try {
            if (this.context != null && this.context.getLastSelectCatalog() != null) {
                JSONObject jsonObject = this.context.getLastSelectCatalog();
                String catalogType = "";
                if (jsonObject.has("type")) {
                    catalogType = jsonObject.getString("type");
                }
                if (catalogType.equals(CatalogType.TvShow.name())) {
                    this.catalog_id = jsonObject.getInt("catalog_id");
                    // The saved row key depends on the level: pos_parent at the top level, pos
                    // inside an entry.
                    this.currentPos = jsonObject.getInt(this.catalog_id == -1 ? "pos_parent" : "pos");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Handler() binds to the current thread's looper, so entries load after construction
        // returns; the index map is built only if loading gave a list.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                CatalogPagerFragmentTvShow.this.setCatalogs();
                if (CatalogPagerFragmentTvShow.this.catalogs != null) {
                    CatalogPagerFragmentTvShow.this.mapIndex = CatalogPagerFragmentTvShow.this.catalogAdapter.getIndexList(catalogs);
                }
            }
        });

        this.catalogFragment = catalogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        // When the page is re-created through the no-argument constructor, context is null, so the
        // activity and the catalog fragment in framelayout_catalog are looked up here.
        if (this.context == null) {
            this.context = (MainExoPlayerActivity) getActivity();
            this.catalogFragment = (CatalogFragment) this.context.getSupportFragmentManager().findFragmentById(R.id.framelayout_catalog);
        }
        this.progressBar = view.findViewById(R.id.progressBar);
        // The progress bar stays visible until the posted setup below finishes.
        progressBar.setVisibility(View.VISIBLE);

        final Handler handler = new Handler();
        // If both posts share one looper, this runs after the constructor's post, so catalogs and
        // mapIndex are set by the time the adapter is built.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView = view.findViewById(android.R.id.list);
                indexLayout = view.findViewById(R.id.list_index);

                final CatalogBaseAdapter adapter = new CatalogBaseAdapter(context, catalogs, CatalogType.TvShow);
                if (catalog_id != -1) {
                    adapter.setCatalog_id(catalog_id);
                }

                listView.setAdapter(adapter);
                // Up and down focus stay on the list, so the D-pad cannot leave it vertically.
                listView.setNextFocusUpId(listView.getId());
                listView.setNextFocusDownId(listView.getId());
                listView.requestFocus();
                listView.setSelection(currentPos);

                // The index is shown only at the top level, and left focus goes to it; inside an
                // entry, left focus stays on the list.
                if (catalog_id == -1) {
                    displayIndex();
                    indexLayout.setVisibility(View.VISIBLE);
                    listView.setNextFocusLeftId(indexLayout.getId());
                } else {
                    indexLayout.setVisibility(View.GONE);
                    listView.setNextFocusLeftId(listView.getId());
                }

                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down events are handled; key-up passes on unconsumed.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            return false;
                        }

                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            int pos = 0;
                            // With no selected row (-1), row 0 is used.
                            if (listView != null && listView.getSelectedItemPosition() >= 0) {
                                pos = listView.getSelectedItemPosition();
                            }

                            try {
                                if (catalogs.size() <= 0) { // Если список пуст выходим
                                    return true;
                                }
                                CatalogData catalogData = catalogs.get(pos);

                                EPGEvent program = catalogData.getEvent();
                                // Sub-level: the record is saved, then the channel is changed and
                                // every fragment is removed. An existing TvShow record keeps its
                                // pos_parent; otherwise a new one starts with pos_parent 0.
                                if (catalog_id != -1) {
                                    try {
                                        if (context.getLastSelectCatalog() != null && context.getLastSelectCatalog().has("type") && context.getLastSelectCatalog().getString("type").equals(CatalogType.TvShow.name())) {
                                            JSONObject jsonObject = context.getLastSelectCatalog();
                                            jsonObject.put("pos", CatalogPagerFragmentTvShow.this.getSelectedItemPosition());
                                            jsonObject.put("catalog_id", catalog_id);
                                            jsonObject.put("title", program.getTitle());

                                            context.setLastSelectCatalog(jsonObject);
                                        } else {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("type", CatalogType.TvShow.name());
                                            jsonObject.put("pos_parent", 0);
                                            jsonObject.put("pos", CatalogPagerFragmentTvShow.this.getSelectedItemPosition());
                                            jsonObject.put("catalog_id", catalog_id);
                                            jsonObject.put("title", program.getTitle());

                                            context.setLastSelectCatalog(jsonObject);
                                        }
                                    } catch (JSONException ignored) {
                                    }

                                    // The channel and event come from the selected entry, not from
                                    // the adapter.
                                    EPGChannel channel = catalogData.getChannel();
                                    context.changeChannelByPin(channel, program, 0, true);
                                    CatalogPagerFragmentTvShow.this.onBack(true);

                                } else {
                                    // Top level: descend into the selected entry. catalog_id must
                                    // be set before setCatalogs, or the top-level list would load
                                    // again.
                                    indexLayout.setVisibility(View.GONE);
                                    listView.setNextFocusLeftId(listView.getId());

                                    // Example: Enter on row 5 whose id is 42 sets catalog_id 42,
                                    // loads getAllSubEvents(42) and saves pos_parent 5, pos 0,
                                    // catalog_id -1. A page rebuilt from that record opens at the
                                    // top level on row 5.
                                    catalog_id = (int) catalogData.getId();
                                    listView.invalidate();

                                    // The pager title becomes the chosen entry's title.
                                    catalogFragment.onChangePager(position, program.getTitle());

                                    setCatalogs();

                                    adapter.setCatalog_id(catalog_id);
                                    adapter.setItems(catalogs);
                                    adapter.notifyDataSetChanged();
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", CatalogType.TvShow.name());
                                        jsonObject.put("pos_parent", CatalogPagerFragmentTvShow.this.getSelectedItemPosition());
                                        jsonObject.put("pos", 0);
                                        jsonObject.put("catalog_id", -1);
                                        jsonObject.put("title", "");

                                        context.setLastSelectCatalog(jsonObject);
                                    } catch (JSONException ignored) {
                                    }
                                }

                                return true;
                            } catch (Exception ex) { // В случае ошибки выходим
                                return true;
                            }
                        }

                        // Back inside an entry returns to the top level and restores the row from
                        // the record's pos_parent. If the record's type differs or reading it
                        // throws JSONException, currentPos keeps its last value.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (catalog_id != -1) {
                                catalog_id = -1;
                                indexLayout.setVisibility(View.VISIBLE);
                                listView.setNextFocusLeftId(indexLayout.getId());

                                // The pager title is reset to the section's tvshow string.
                                catalogFragment.onChangePager(position, context.getResources().getString(R.string.tvshow));
                                if (context != null) {
                                    try {
                                        JSONObject lastSelectedCatalog = context.getLastSelectCatalog();
                                        if (lastSelectedCatalog.getString("type").equals(CatalogType.TvShow.name())) {
                                            CatalogPagerFragmentTvShow.this.currentPos = lastSelectedCatalog.getInt("pos_parent");
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }

                                setCatalogs();
                                if (catalog_id == -1) {
                                    // The index map is rebuilt from the top-level entries just
                                    // loaded, so the letters match the list now shown.
                                    mapIndex = catalogAdapter.getIndexList(catalogs);
                                    displayIndex();
                                }
                                adapter.setCatalog_id(catalog_id);
                                adapter.setItems(catalogs);
                                adapter.notifyDataSetChanged();
                                if (listView != null) {
                                    listView.setSelection(currentPos);
                                }

                            } else {
                                // Back at the top level closes the catalog, passing false to the
                                // activity's allow flag.
                                CatalogPagerFragmentTvShow.this.onBack(false);
                            }
                            return true;
                        }

                        // Home, settings and app-switch keys are consumed here, so the list does
                        // not pass them on.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                            return true;
                        }

                        return false;
                    }
                });
                // Posted on the view, so the progress bar hides after the setup above has run.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        return view;
    }

    // Title: onBack
    // Description: Handles go back action.
    // Parameters: allowCatalogFragments <bool>.
    // Return: -
    private void onBack(boolean allowCatalogFragments) {
        // For every non-null fragment in the activity's support fragment manager, the allow flag
        // is set, showTV is called and the fragment is removed. commitAllowingStateLoss lets the
        // removal go through even after state was saved. Any exception stops the loop silently, so
        // some fragments may remain.
        try {
            for (Fragment fragment : context.getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    context.setAllowCatalogFragment(allowCatalogFragments);
                    context.showTV();
                    context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Title: setCatalogs
    // Description: Sets the catalogs.
    // Parameters: -
    // Return: -
    private void setCatalogs() {
        // The top level lists all TvShow events; inside an entry only that entry's sub-events are
        // listed.
        this.catalogs = catalog_id == -1 ? this.catalogAdapter.getAllEvents(CatalogType.TvShow)
                : this.catalogAdapter.getAllSubEvents(catalog_id, CatalogType.TvShow);
    }

    // Title: displayIndex
    // Description: Configures and sets alphabet indicator.
    // Parameters: -
    // Return: -
    private void displayIndex() {
        // Letters from an earlier call are removed first. With no index data, no letters are
        // added and the index stays empty.
        this.indexLayout.removeAllViews();
        if (this.mapIndex == null || this.mapIndex.isEmpty()) {
            return;
        }

        // Letters are added in the iteration order of the map's key set.
        ArrayList<String> indexList = new ArrayList<>(this.mapIndex.keySet());
        for (String index : indexList) {
            // Each letter is its own focusable, clickable TextView inflated without a parent, so
            // the D-pad can stop on each one.
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.fragment_catalog_alphabet_indicator, null);
            textView.setText(index);
            textView.setFocusable(true);
            textView.setClickable(true);
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextView view = (TextView) v;
                    // A focused letter gets the active color at 30sp; on losing focus it goes back
                    // to transparent at 25sp.
                    if (hasFocus) {
                        v.setBackgroundColor(CatalogPagerFragmentTvShow.this.getResources().getColor(R.color.colorPrimaryActive));
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    } else {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    }
                }
            });
            textView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    // Up and down return false, so default focus search moves between letters.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        return false;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right jumps back into the list and consumes the key.
                        CatalogPagerFragmentTvShow.this.listView.requestFocus();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left asks the pager for the page to the left with the serial title, and
                        // returns false so default focus handling still runs.
                        catalogFragment.onChangePager(position - 1, CatalogPagerFragmentTvShow.this.getResources().getString(R.string.serial));
                        return false;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        TextView textView = (TextView) v;
                        // The list selection jumps to the position mapped for the chosen letter.
                        int pos = CatalogPagerFragmentTvShow.this.mapIndex.get(textView.getText());
                        CatalogPagerFragmentTvShow.this.getListView().setSelection(pos);
                        return true;
                    }

                    // Back from a letter closes the catalog, as at the top level of the list.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        CatalogPagerFragmentTvShow.this.onBack(false);
                        return true;
                    }

                    if (event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                        return true;
                    }

                    // Every other key-down on a letter is consumed.
                    return true;
                }
            });

            this.indexLayout.addView(textView);
        }
        // Up and down focus on the index container point to itself, and its key listener consumes
        // every key-down, so keys reaching the container do nothing.
        this.indexLayout.setNextFocusDownId(this.indexLayout.getId());
        this.indexLayout.setNextFocusUpId(this.indexLayout.getId());
        this.indexLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                return true;
            }
        });
    }
}
