/*
 * Hosts the catalog screen: three tabs for films, serials and TV shows, kept in step with a
 * ViewPager whose pages come from CatalogPagerAdapter. On resume it restores the activity's last
 * selected catalog by selecting its tab. For serials and TV shows that have a catalog id, it also
 * relabels the tab with the stored title. BACK on the pager returns to TV through onBack, and
 * onChangePager relabels a tab by position for callers holding this fragment.
 */
package iptv.escom.ott.fragments.Catalog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.adapters.CatalogAdapter;
import iptv.escom.ott.models.CatalogType;

import java.util.List;

public class CatalogFragment extends Fragment implements DialogInterface.OnCancelListener,DialogInterface.OnDismissListener {

    /**
     * Null for a fragment built with the no-argument constructor until onCreateView falls back to
     * getActivity().
     */
    MainExoPlayerActivity context;
    TabLayout tabs;
    ViewPager pager;
    View view;
    CatalogAdapter adapter;
    CatalogPagerAdapter adapterPager;

    public CatalogFragment() {
        adapter= new CatalogAdapter(getContext());
    }

    /**
     * Sets context, which onCreateView, onResume and onBack rely on; a fragment the fragment
     * manager re-creates without it takes its activity in onCreateView.
     */
    public CatalogFragment(MainExoPlayerActivity context) {
        this.context=context;
        adapter= new CatalogAdapter(getContext());
    }

    public void onChangePager(int position, String title){
        // position must be 0 to 2, and tabs exists only after onCreateView has run.
        tabs.getTabAt(position).setText(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_catalog_menu, container, false);
        if (context == null)
            context = (MainExoPlayerActivity) getActivity();

        pager = view.findViewById(R.id.viewPager);
        tabs = view.findViewById(R.id.tabs);

        // The tab order (0 film, 1 serial, 2 TV show) must match findTab and
        // CatalogPagerAdapter.getItem.
        tabs.addTab(tabs.newTab().setText(R.string.film), 0);
        tabs.addTab(tabs.newTab().setText(R.string.serial), 1);
        tabs.addTab(tabs.newTab().setText(R.string.tvshow), 2);

        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tab count, three here, becomes the pager's page count.
        adapterPager = new CatalogPagerAdapter(context, context.getSupportFragmentManager(), tabs.getTabCount(), this);
        pager.setAdapter(adapterPager);

        // Swiping pages moves the tab indicator, and tapping a tab moves the pager, so the two
        // stay in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        pager.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event acts, so one BACK press calls onBack once, passing false.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBack(false);
                    return true;
                }

                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes to the root view even when nothing is restored.
        view.requestFocus();
        // Nothing is restored unless there is a stored selection carrying a type.
        if ( context==null ||  context.getLastSelectCatalog()==null ||  !context.getLastSelectCatalog().has("type"))
            return;
        try {
            String type = context.getLastSelectCatalog().getString("type");
            String title= "";
            if (context.getLastSelectCatalog().has("title"))
                title = context.getLastSelectCatalog().getString("title");

            // getInt throws when catalog_id is absent, and the catch then skips the tab selection.
            Integer catalog_id=  context.getLastSelectCatalog().getInt("catalog_id");
            int position = findTab(tabs,type);

            TabLayout.Tab tab = tabs.getTabAt(position);
            // Example: type Serial, title X and catalog_id 7 relabel tab 1 as X. A film type sets
            // the tab's own label again, and an empty title or a catalog_id of -1 leaves the
            // labels alone. The tab is selected in every case.
            if (!title.isEmpty() && catalog_id!=-1) {
                CharSequence txt="";
                if (type.equals(CatalogType.TvShow.name()) || type.equals(CatalogType.Serial.name()))
                {
                    txt=title;
                }
                else
                {
                    txt=tab.getText();
                }
                tab.setText(txt);
            }

            tab.select();
            pager.setCurrentItem(position);
        }
        catch (Exception e){

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same walk as the row adapter's back handling, but it also passes allow to the activity
     * before each showTV.
     */
    private void onBack(boolean allow) {
        try {
            List<Fragment> fragments = context.getSupportFragmentManager().getFragments();
            for(Fragment fragment: fragments){
                if(fragment!=null){
                    context.setAllowCatalogFragment(allow);
                    context.showTV();
                    context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Any type other than TvShow or Serial, unknown strings included, maps to the films tab at
     * position 0.
     */
    private int findTab(TabLayout tab, String find){

        if (find.equals(CatalogType.TvShow.name()))
        {
            return 2;
        }
        if (find.equals(CatalogType.Serial.name()))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
