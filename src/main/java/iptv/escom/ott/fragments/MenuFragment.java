/*
 * Drives the player's on-screen menu, which has a main panel and a profile panel of button rows
 * inflated from fragment_menu. A click either swaps the panels, places a child fragment into its
 * container, toggles the stored auto-start flag, or closes the app. The child fragments are
 * created in onCreateView and kept in fields, so backFragment can find them by identity in the
 * fragment manager. Opening the programme, catalog, genre or help screen also removes this menu.
 * Opening change PIN keeps the menu.
 */
package iptv.escom.ott.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.fragments.Catalog.CatalogFragment;
import iptv.escom.ott.models.CatalogType;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    private LinearLayout main;
    private LinearLayout profile;
    /**
     * Each row is a LinearLayout that acts as a button. They are bound by id in onCreateView, and
     * onClick dispatches on those ids.
     */
    private LinearLayout buttonProgram, buttonProfil, buttonChangePin, buttonCatalog, buttonGenre, buttonExit, buttonAutoRestart, buttonHelp;
    private CheckBox chk_auto_restart;
    /**
     * These are the default shared preferences. Only the boolean key "isAutoStartEnabled" is read
     * and written here.
     */
    SharedPreferences prefs;
    private MainExoPlayerActivity activity;
    private ChangePin changePinFragment;
    private CatalogFragment catalogFragment;
    private GenreFragment genreFragment;
    private TvProgramFragment tvProgramFragment;
    private HelpFragment helpFragment;
    /**
     * Turns the text black when the view gains focus and white when it loses focus. It casts to
     * TextView, so any view it is set on must be a TextView.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((TextView) v).setTextColor(Color.BLACK);
            } else {
                ((TextView) v).setTextColor(Color.WHITE);
            }
        }
    };

    /**
     * With this constructor, activity stays null. In that case the catalog button skips resetting
     * the last catalog selection, and CatalogFragment is built with null.
     */
    public MenuFragment() {
    }

    public MenuFragment(MainExoPlayerActivity activity) {
        this.activity = activity;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // The preferences are loaded before the checkbox is bound, because the checkbox state is
        // read from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        main = view.findViewById(R.id.main_menu);
        profile = view.findViewById(R.id.profile_menu);

        buttonProgram = view.findViewById(R.id.button_program);
        buttonProfil = view.findViewById(R.id.button_profil);
        buttonChangePin = view.findViewById(R.id.button_change_pin);
        buttonCatalog = view.findViewById(R.id.button_catalog);
        buttonGenre = view.findViewById(R.id.button_genre);
        buttonExit = view.findViewById(R.id.button_exit);
        buttonAutoRestart = view.findViewById(R.id.button_auto_start);
        chk_auto_restart = view.findViewById(R.id.button_auto_start1);
        // The checkbox shows the stored flag. It starts unchecked when the key has never been
        // written.
        chk_auto_restart.setChecked(prefs.getBoolean("isAutoStartEnabled", false));
        buttonHelp = view.findViewById(R.id.button_help);

        buttonProgram.setOnClickListener(this);
        buttonProfil.setOnClickListener(this);
        buttonChangePin.setOnClickListener(this);
        buttonCatalog.setOnClickListener(this);
        buttonGenre.setOnClickListener(this);
        buttonExit.setOnClickListener(this);
        // The Program row gets the first focus when the menu opens. onResume repeats this choice.
        buttonProgram.requestFocus();
        buttonAutoRestart.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);


        // New child instances are created on every view creation. backFragment compares by
        // identity, so it only matches children made by the latest call.
        changePinFragment = new ChangePin();
        catalogFragment = new CatalogFragment(activity);
        genreFragment = new GenreFragment();
        tvProgramFragment = new TvProgramFragment();
        helpFragment = new HelpFragment();
        return view;
    }

    /**
     * Goes back one level, checked in this order. First, if a child is shown (change PIN, genre,
     * catalog or help), it removes that child, resumes playback, focuses the row that opened it,
     * and returns. Second, if the profile panel is showing, it returns to the main panel. Third,
     * it resumes playback and removes the menu itself. tvProgramFragment is not in the child list,
     * so this method never removes it.
     */
    public void backFragment() {
        if (getActivity() != null) {
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                // Only the first matching child is handled. With help open, the help fragment is
                // removed, Help gets focus, and the method returns.
                if (fragment == changePinFragment || fragment == genreFragment || fragment == catalogFragment || fragment == helpFragment) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    MainExoPlayerActivity.playerView.getPlayer().setPlayWhenReady(true);
                    if (fragment == changePinFragment) buttonChangePin.requestFocus();
                    if (fragment == catalogFragment) buttonCatalog.requestFocus();
                    if (fragment == genreFragment) buttonGenre.requestFocus();
                    if (fragment == helpFragment) buttonHelp.requestFocus();
                    return;
                }
            }
        }
        // The main panel is GONE only while the profile panel is shown. The Program button sets it
        // INVISIBLE, which this check does not match.
        if (main != null && main.getVisibility() == View.GONE) {
            profile.setVisibility(View.GONE);
            main.setVisibility(View.VISIBLE);
            buttonProfil.requestFocus();
            return;
        }
        // This step is reached only when no child and no profile panel was open.
        if (MainExoPlayerActivity.playerView != null)
            MainExoPlayerActivity.playerView.getPlayer().setPlayWhenReady(true);
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }


    @Override
    public void onClick(View v) {
        // One transaction is shared by all branches. Branches that never call replace leave it
        // uncommitted.
        FragmentTransaction transaction1 = getActivity().getSupportFragmentManager().beginTransaction();
        if (v.getId() == R.id.button_program) {
            main.setVisibility(View.INVISIBLE);

            // The player shrinks to a third of the screen minus a 150 px margin. For example, on
            // 1920x1080 the width is (1920-150)/3 = 590 and the height is (1080-150)/3 = 310. It
            // is placed at x 30, y 95.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // This cast needs the player view's layout params to be RelativeLayout.LayoutParams.
            // The same object is changed and set back so that the new size is applied.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MainExoPlayerActivity.playerView.getLayoutParams();
            layoutParams.width = (screenWidth - 150) / 3;
            layoutParams.height = (screenHeight - 150) / 3;

            MainExoPlayerActivity.playerView.setLayoutParams(layoutParams);
            MainExoPlayerActivity.playerView.setY(95);
            MainExoPlayerActivity.playerView.setX(30);

            // The loading spinner follows the shrunken player's size and position
            MainExoPlayerActivity.getSpinner1().setLayoutParams(layoutParams);
            MainExoPlayerActivity.getSpinner1().setY(95);
            MainExoPlayerActivity.getSpinner1().setX(30);

            // The programme guide goes into framelayout_tv_content1 while the main panel is
            // hidden, not removed.
            transaction1.replace(R.id.framelayout_tv_content1, tvProgramFragment);
            transaction1.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction1.commit();

            // After the child is committed, the menu removes itself, but only if the fragment
            // manager still lists it. The genre and help branches use the same step.
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        } else if (v.getId() == R.id.button_catalog) {
            // While the catalog update flag is set, the catalog cannot open. A toast is shown and
            // the menu stays.
            if (MainActivity.isUpdateCatalog) {
                Toast.makeText(getContext(), R.string.please_update_catalog, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                if (activity != null) {
                    // Stores a fresh selection record for CatalogFragment. Its type is Film, both
                    // positions are 0, the catalog id is -1, and the title is empty.
                    JSONObject json = null;
                    try {
                        json = new JSONObject();
                        json.put("type", CatalogType.Film.name());
                        json.put("pos_parent", 0);
                        json.put("pos", 0);
                        json.put("catalog_id", -1);
                        json.put("title", "");
                        activity.setLastSelectCatalog(json);
                    } catch (JSONException e) {
                    }
                }
                transaction1.replace(R.id.framelayout_catalog, catalogFragment);
                transaction1.setTransition(FragmentTransaction.TRANSIT_NONE);
                // commitAllowingStateLoss lets the replace go ahead even after the activity state
                // has been saved, where plain commit would throw IllegalStateException. Any
                // exception here is swallowed, and the menu is still removed below.
                transaction1.commitAllowingStateLoss();
            } catch (Exception ignored) {

            }
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        } else if (v.getId() == R.id.button_genre) {
            transaction1.replace(R.id.framelayout_genre, genreFragment);
            transaction1.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction1.commit();
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        } else if (v.getId() == R.id.button_change_pin) {
            // Change PIN opens on top of the menu without removing it. That is why backFragment
            // can later focus the Change PIN row again.
            transaction1.replace(R.id.framelayout_change_pin, changePinFragment);
            transaction1.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction1.commit();
        } else if (v.getId() == R.id.button_profil) {
            // The main panel is set to GONE so that backFragment and onResume can tell the profile
            // panel is active.
            main.setVisibility(View.GONE);
            profile.setVisibility(View.VISIBLE);
            buttonChangePin.requestFocus();
        } else if (v.getId() == R.id.button_help) {
            transaction1.replace(R.id.framelayout_help, helpFragment);
            transaction1.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction1.commit();
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment == this) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    return;
                }
            }
        } else if (v.getId() == R.id.button_auto_start) {
            // Flips the checkbox and the stored flag together. apply() writes the preference
            // asynchronously.
            if (!chk_auto_restart.isChecked()) {
                chk_auto_restart.setChecked(true);
                prefs.edit().putBoolean("isAutoStartEnabled", true).apply();
            } else {
                chk_auto_restart.setChecked(false);
                prefs.edit().putBoolean("isAutoStartEnabled", false).apply();
            }
        } else if (v.getId() == R.id.button_exit) {
            // finishAffinity, available from API 16, finishes this activity and those below it in
            // the task that share its affinity. Older devices finish the activity and then end the
            // process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().finishAffinity();
            } else {
                getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the main panel is hidden, focus goes to Change PIN. The panel is hidden when it is
        // GONE for the profile panel or INVISIBLE after opening the programme guide.
        if (main.getVisibility() == View.VISIBLE) {
            buttonProgram.requestFocus();
        } else
            buttonChangePin.requestFocus();
    }

    /**
     * Any view this listens to that loses focus asks for it back straight away, so focus stays on
     * that view.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            v.requestFocus();
        }
    }


}
