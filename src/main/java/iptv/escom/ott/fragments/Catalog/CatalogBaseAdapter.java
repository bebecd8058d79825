/*
 * Binds catalog entries, each pairing an EPG event with its channel, into list rows that show a
 * channel logo and the event's day, date, title, subtitle and description. The owning activity
 * supplies the list and a catalog type. setCatalog_id switches Serial and TvShow rows between a
 * compact title-only form, used while the id is -1, and a full form. Row views are recycled, so
 * getView caches child views as tags and sets the mode-dependent properties on each bind. Each
 * row's key listener handles BACK through onBack, which shows TV in the activity and removes its
 * fragments.
 */
package iptv.escom.ott.fragments.Catalog;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.CatalogData;
import iptv.escom.ott.models.CatalogType;
import iptv.escom.ott.models.ConvertDay;

import java.util.ArrayList;
import java.util.List;

public class CatalogBaseAdapter extends BaseAdapter {

    private MainExoPlayerActivity context;
    private LayoutInflater inflater;
    /**
     * Replaced as a whole by the constructor and by setItems; the adapter never edits the list
     * itself.
     */
    private List<CatalogData> items = new ArrayList<>();
    private CatalogType catalogType;
    /**
     * -1, set by the constructor, selects the compact row form; any other value from setCatalog_id
     * selects the full form.
     */
    Integer catalog_id;
    /**
     * Built once: images loaded by URL are kept in both the memory cache and the disk cache for
     * all rows.
     */
    private DisplayImageOptions imageOptions;
    public ImageLoader imageLoader;

    public CatalogBaseAdapter(MainExoPlayerActivity context, List<CatalogData> items,CatalogType type) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.catalogType=type;
        this.catalog_id=-1;

        imageOptions = new DisplayImageOptions
                .Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The loader is a process-wide singleton. It is given the default configuration only if
        // nothing has initialised it yet, so an earlier configuration is kept.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Only swaps the reference; rows change once the caller notifies the list that the data
     * changed.
     */
    public void setItems(List<CatalogData> items) {
        this.items = items;
    }

    public void setCatalog_id(Integer catalog_id) {
        this.catalog_id = catalog_id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the position and not the entry when setItems changes
        // the list.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemLayout = convertView;
        ImageView logo;
        TextView day;
        TextView date;
        TextView title;
        TextView desc;
        TextView subtitle;

        // A new row is inflated without attaching, and its child views are stored as tags keyed by
        // their own ids. A recycled row reads them back, so findViewById runs only once per row
        // view.
        if (itemLayout == null) {
            itemLayout = inflater.inflate(R.layout.fragment_catalog_item, parent, false);

            logo = itemLayout.findViewById(R.id.catalog_logo_channel);
            day = itemLayout.findViewById(R.id.catalog_day);
            date = itemLayout.findViewById(R.id.catalog_date);
            title= itemLayout.findViewById(R.id.catalog_title);
            subtitle=itemLayout.findViewById(R.id.catalog_subtitle);
            desc=itemLayout.findViewById(R.id.catalog_desc);


            // The row id is set to its position on both paths, so it follows whichever item the
            // row currently shows.
            itemLayout.setId(position);
            itemLayout.setTag(R.id.catalog_logo_channel, logo);
            itemLayout.setTag(R.id.catalog_day, day);
            itemLayout.setTag(R.id.catalog_date, date);
            itemLayout.setTag(R.id.catalog_title, title);
            itemLayout.setTag(R.id.catalog_subtitle, subtitle);
            itemLayout.setTag(R.id.catalog_desc, desc);
        } else {
            logo = (ImageView) itemLayout.getTag(R.id.catalog_logo_channel);
            day = (TextView) itemLayout.getTag(R.id.catalog_day);
            date = (TextView) itemLayout.getTag(R.id.catalog_date);
            title= (TextView) itemLayout.getTag(R.id.catalog_title);
            subtitle= (TextView) itemLayout.getTag(R.id.catalog_subtitle);
            desc= (TextView) itemLayout.getTag(R.id.catalog_desc);
            itemLayout.setId(position);
        }

        CatalogData catalogData = (CatalogData) getItem(position);

        // Any exception while binding, such as a missing event or channel, ends binding at that
        // point. Fields not yet set keep what the recycled row showed before.
        try {
            EPGEvent event = catalogData.getEvent();
            EPGChannel channel = catalogData.getChannel();

            // Channels marked with the stop drawable have their thumbnail URL loaded through the
            // cached image loader; all other channels use their drawable resource directly.
            if (channel.getImageId() == R.drawable.stop) {
                imageLoader.displayImage(channel.getThumb(), logo, imageOptions);
            } else {
                logo.setImageResource(channel.getImageId());
            }

            day.setText(ConvertDay.changeDayFormat(event.getDate(),context));
            date.setText(ConvertDay.changeDateFormat(event.getDate(),context));
            title.setText(event.getTitle());
            subtitle.setText(event.getSubTitle());
            desc.setText(event.getDescription());

            // Both Serial branches set visibility, row height and the title's line count,
            // ellipsizing and single-line mode. This keeps a recycled row from carrying over the
            // other form's settings.
            if(catalogType.equals(CatalogType.Serial)) {
                if (catalog_id == -1) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemLayout.getLayoutParams());
                    // Compact form: the row gets the fixed catalog_height1 height and a wrapping
                    // three-line title, and every other text is hidden.
                    params.height =(int) context.getResources().getDimension(R.dimen.catalog_height1);
                    itemLayout.setLayoutParams(params);

                    day.setVisibility(View.GONE);
                    date.setVisibility(View.GONE);
                    title.setEllipsize(null);
                    title.setMaxLines(3);
                    title.setSingleLine(false);
                    title.setLines(3);
                    title.setGravity(Gravity.AXIS_PULL_AFTER);
                    subtitle.setVisibility(View.GONE);
                    desc.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemLayout.getLayoutParams());
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    itemLayout.setLayoutParams(params);

                    day.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setMaxLines(1);
                    title.setSingleLine(true);
                    title.setLines(1);
                    subtitle.setVisibility(View.VISIBLE);
                    desc.setVisibility(View.VISIBLE);
                }
            }
            else if(catalogType.equals(CatalogType.TvShow)) {
                if (catalog_id == -1) {
                    day.setVisibility(View.GONE);
                    date.setVisibility(View.GONE);
                } else {
                    day.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e){
        }

        // Right D-pad is passed on unhandled. BACK closes the catalog and returns to TV, once per
        // press.
        itemLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT)
                    return false;
                if (keyCode==KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        onBack();
                    // The release half of BACK is also reported as handled, although only the down
                    // half acts.
                    return true;
                }
                return false;
            }
        });

        itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

            }
        });

        return itemLayout;
    }

    /**
     * Walks every fragment in the activity's support manager. For each non-null one it calls
     * showTV and removes the fragment with a commit that is allowed after state saving, so showTV
     * runs once per fragment. Any exception stops the walk silently.
     */
    private void onBack() {
        try {
            List<Fragment> fragments = context.getSupportFragmentManager().getFragments();
            for(Fragment fragment: fragments){
                if(fragment!=null){
                    context.showTV();
                    context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }catch (Exception e){

        }
    }
}
