/*
 * Supplies the catalog pager's three pages (films, serials and TV shows), each built with the
 * activity, its position and the owning CatalogFragment.
 */
package iptv.escom.ott.fragments.Catalog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import iptv.escom.ott.activities.MainExoPlayerActivity;

public class CatalogPagerAdapter extends FragmentPagerAdapter {
    int totalTabs;
    MainExoPlayerActivity context;
    CatalogFragment catalogFragment;

    public CatalogPagerAdapter(MainExoPlayerActivity context, FragmentManager fm, int totalTabs, CatalogFragment catalogFragment) {
        super(fm);
        this.context=context;
        // CatalogFragment passes its tab count, three, so the pager only asks for positions 0 to
        // 2.
        this.totalTabs = totalTabs;
        this.catalogFragment=catalogFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The base adapter calls this only when no page for the position exists yet in the
        // fragment manager, and reuses the stored page after that. Positions outside 0 to 2 yield
        // null.
        switch (position) {
            case 0:
                return new CatalogPagerFragment(context,0, this.catalogFragment);
            case 1:
                return new CatalogPagerFragmentSerials(context, 1, this.catalogFragment);
            case 2:
                return new CatalogPagerFragmentTvShow(context, 2, this.catalogFragment);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return totalTabs;
    }

}
