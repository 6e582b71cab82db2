/*
 * Builds a two-page pager whose first page is a HomeFragment carrying the launching intent's
 * "link" extra and whose second is a DownloadsFragment, then starts ClipboardMonitorService.
 * onCreate stores the pager in the static viewPager, and TabsAdapter hands back the same two
 * fragment instances for positions 0 and 1.
 */
package fb.video.downloaderforfacebook.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import fb.video.downloaderforfacebook.ClipboardMonitorService;
import fb.video.downloaderforfacebook.R;
import fb.video.downloaderforfacebook.fragments.DownloadsFragment;
import fb.video.downloaderforfacebook.fragments.HomeFragment;

/**
 * Holds the Home and Downloads tabs and starts the clipboard watcher. The fragments reach the pager
 * through the static viewPager.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Reassigned on every onCreate, so it points at the pager of the most recently created
     * activity.
     */
    public static ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A tapped clipboard notification carries the copied text as "link", which HomeFragment
        // reads from its arguments.
        HomeFragment homeFragment = new HomeFragment();
        Bundle bundle = new Bundle();
        // With no such extra, getStringExtra gives null, and null is what the fragment receives.
        bundle.putString("link", getIntent().getStringExtra("link"));
        homeFragment.setArguments(bundle);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager(), homeFragment));

        // Runs on every creation; if the service is already running, Android delivers another
        // start to it rather than creating a second instance.
        startService(new Intent(this, ClipboardMonitorService.class));
    }

    static class TabsAdapter extends FragmentPagerAdapter {

        /**
         * Indexed by position like titles, so 0 is Home and 1 is Downloads; any other position
         * throws ArrayIndexOutOfBoundsException.
         */
        private final Fragment[] fragments;
        private final String[] titles = {"Home", "Downloads"};

        TabsAdapter(FragmentManager fm, HomeFragment homeFragment) {
            super(fm);
            fragments = new Fragment[]{homeFragment, new DownloadsFragment()};
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
