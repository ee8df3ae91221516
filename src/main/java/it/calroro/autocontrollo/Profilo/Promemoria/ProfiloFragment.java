/*
 * Shows the profile screen: name, phone, email and stored plates from the default shared
 * preferences, plus a two-tab pager of reminder lists. onCreateView builds it all in one pass. It
 * installs MyAdapter on the pager; MyAdapter's getItem creates a PromemoriaListFragment with
 * argument page 1 or 2. A posted runnable then links the tab strip to that pager. The edit button
 * opens EditProfileActivity with request code 7, and onActivityResult then swaps a fresh
 * ProfiloFragment into flContent so everything is read again. viewPager and tabLayout are static,
 * so all instances share them and the last created view owns them.
 */
package it.calroro.autocontrollo.Profilo.Promemoria;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.calroro.autocontrollo.Profilo.EditProfileActivity;
import it.calroro.autocontrollo.R;

public class ProfiloFragment extends Fragment {
    private SharedPreferences sharedPreferences;
    public static ViewPager viewPager;
    public static TabLayout tabLayout;
    private Bundle bundle;
    private Fragment fragment;
    /**
     * Returned by getCount. It must match the two cases in getItem and getPageTitle, because any
     * other position gets null.
     */
    public static int int_items = 2 ;
    private String Email,TelNumber,Surname;
    private int NumberOfPlates;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.profilo,null);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        /**
         *Inflate tab_layout and setup Views.
         */
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);

        /**
         *Set an Adapter for the View Pager
         */
        viewPager.setAdapter(null);
        // The child fragment manager exists from API 17 on and makes the pages children of this
        // fragment. Older devices use the manager that holds this fragment.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        } else {
            viewPager.setAdapter(new MyAdapter(getFragmentManager()));
        }
        /**
         * The tabs are linked to the View Pager in a posted Runnable.
         */

        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the tab layout's message queue after onCreateView returns. By then the
                // pager already has its adapter, so the tabs take their titles from getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        TextView Nome=(TextView) v.findViewById(R.id.Nome);
        TextView Telefono =(TextView) v.findViewById(R.id.Telefono);
        TextView EmailText =(TextView) v.findViewById(R.id.Email);
        String name = sharedPreferences.getString("name","");
        Surname = sharedPreferences.getString("surname","");
        // Missing values read as empty, so with neither one stored the field shows a single space.
        Nome.setText(name + " " + Surname);
        // Phone and email are written only when the stored value is non-empty; otherwise the
        // layout's own text stays.
        if (!sharedPreferences.getString("telnumber","").equals(""))
        {
            TelNumber = sharedPreferences.getString("telnumber","");
            Telefono.setText(TelNumber);
        }
        if (!sharedPreferences.getString("email","").equals(""))
        {
            Email = sharedPreferences.getString("email","");
            EmailText.setText(Email);
        }
        // With no count stored this is 1, so one row is added, and it stays empty unless targa1 is
        // set.
        NumberOfPlates=sharedPreferences.getInt("NumberOfPlates",1);

        LinearLayout PlatesList = (LinearLayout) v.findViewById(R.id.PlatesList);
        // Keys are 1-based: a count of 3 reads targa1, targa2 and targa3 into one TextView each,
        // in that order.
        for (int i=1;i<=NumberOfPlates;i++) {
            TextView TemplateText = new TextView(getActivity());
            TemplateText.setText(sharedPreferences.getString("targa"+i,""));
            PlatesList.addView(TemplateText);
        }

        Button btnEdit = (Button) v.findViewById(R.id.EditButton);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivityForResult(intent, 7);
            }

        });

        return v;
    }

    // Reloads the profile after returning from the edit screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 7 is handled, and resultCode is not checked, so even a cancelled edit
        // reloads the screen.
        switch (requestCode){
            case 7:
                Fragment mContent = null;
                try {
                    mContent = ProfiloFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getFragmentManager();
                // The new instance replaces what is in flContent, and the step goes on the back
                // stack, so Back returns to the previous entry.
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, mContent)
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return the Fragment associated with a specified position.
         *
         * @param position
         */
        @Override
        public Fragment getItem(int position) {
            // Position 0 gets page 1 and position 1 gets page 2. PromemoriaListFragment keeps only
            // undone reminders on page 1 and only done ones on page 2.
            switch (position) {
                case 0 :
                    try {
                        fragment = PromemoriaListFragment.class.newInstance();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    bundle = new Bundle();
                    bundle.putInt("page",1);
                    fragment.setArguments(bundle);
                    return fragment ;
                case 1 :
                    try {
                        fragment = PromemoriaListFragment.class.newInstance();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    bundle = new Bundle();
                    bundle.putInt("page",2);
                    fragment.setArguments(bundle);
                    return fragment ;
            }
            return null ;
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * This method returns the title of the tab according to the position.
         *
         * @param position
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // The titles follow the same order as getItem, so position 0 labels the page-1 list.
            switch (position){
                case 0 :
                    return "Da Fare";
                case 1 :
                    return "Fatto";
            }
            return null;
        }
    }

}
