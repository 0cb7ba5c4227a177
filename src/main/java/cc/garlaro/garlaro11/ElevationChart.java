/*
 * Shows one elevation-chart page for each GPS track passed in the launching intent's "tracks"
 * extra, which maps a track's file path to its display name. A ViewPager2 uses the inner adapter
 * to build an ElevationFragment for each position and gives it the file path and name as the
 * "GpsFile" and "GpsName" arguments. Pages follow the order of the map's key array. The adapter
 * and the page-change listener each rebuild that array from the same unchanged map, so a given
 * position names the same track in both. Back press and the Exit menu handler both finish the
 * activity.
 */
package cc.garlaro.garlaro11;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.elevation.ElevationFragment;

import java.util.HashMap;

public class ElevationChart
        extends FragmentActivity
{

    private HashMap tracks;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elevation_chart);

        Toolbar mToolbar = this.findViewById(R.id.toolbar_elevation);

        mToolbar.inflateMenu(R.menu.menu_context);

        Intent intent = this.getIntent();
        // Stays null when the extra is missing; getItemCount then reports zero pages and the title
        // is left unset.
        tracks = (HashMap) intent.getSerializableExtra("tracks");



        TrackPagerAdapter adapter = new TrackPagerAdapter(this);

        if (tracks != null && !tracks.isEmpty()) {
            Object[] kSet = tracks.keySet().toArray();
            // The window title starts as the display name of the first key, which is page zero.
            this.setTitle((CharSequence) tracks.get(kSet[0].toString()));
            for (int i = 0; i < kSet.length; i ++  ) {
                adapter.createFragment(i);
            }
        }


        ViewPager2 pager = this.findViewById(R.id.view_pager_track);
        // Keeps up to three pages on each side of the current one alive, so swiping between nearby
        // tracks does not rebuild their charts.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Looks up the selected track's name using the same key order as the adapter; for
                // example, position 2 shows the value of the third key.
                Object[] kSet = tracks.keySet().toArray();
                TextView txtView = findViewById(R.id.txtElevationChartTitle);
                txtView.setText((CharSequence) tracks.get(kSet[position].toString()));
            }
        });

        this.getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        ElevationChart.this.finish();
                        ElevationChart.this.overridePendingTransition(R.anim.from_slight_1, R.anim.to_right_down);
                    }
                }
        );




        Toast.makeText(this, getString(R.string.hint_move_to_change_chart), Toast.LENGTH_LONG).show();
    }


    private class TrackPagerAdapter extends FragmentStateAdapter {

        TrackPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }



        @Override
        public int getItemCount() {
            return tracks == null ? 0 : tracks.size();
        }

        @NonNull
        @Override
        public Fragment createFragment(int i) {
            String gpsFile = (String)(ElevationChart.this.tracks.keySet().toArray()[i]);
            String gpsName = (String)(ElevationChart.this.tracks.get(gpsFile));


            Fragment fragment = ElevationFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("GpsFile", gpsFile);
            bundle.putString("GpsName", gpsName);
            fragment.setArguments(bundle);

            return fragment;
        }
    }



    public void Exit(MenuItem item) {
        this.finish();
    }



}
