/*
 * Shows a single place on a Google map, taken from string arguments, with a back button to
 * ContattiFragment. onCreateView parses the coordinates and labels into fields. onViewCreated then
 * finds the nested MapFragment and asks for the map asynchronously. Later, onMapReady uses those
 * fields to place a marker and move the camera.
 */
package it.calroro.autocontrollo.INFO;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.calroro.autocontrollo.R;

public class Map extends Fragment implements OnMapReadyCallback{
    private MapFragment mapFragment;
    /**
     * Latitude and longitude in degrees; both stay 0.0 when no arguments are given.
     */
    private  double Latitudine;
    private double Longitudine;
    private String Name, SubTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // Parsing runs in order and stops at the first bad number. If Latitudine parses
                // but Longitudine is "abc", the latitude is kept, the longitude stays 0.0, and
                // Name and SubTitle are left null.
                Latitudine = Double.parseDouble(bundle.getString("Latitudine"));
                Longitudine= Double.parseDouble(bundle.getString("Longitudine"));
                Name = bundle.getString("Name");
                SubTitle = bundle.getString("SubTitle");
            } catch (NumberFormatException e) { }
        }
        Button Back= (Button)view.findViewById(R.id.back);
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment locFragment = null;
                try {
                    locFragment = ContattiFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().replace(R.id.flContent, locFragment).addToBackStack(null).commit();

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Below Lollipop the nested map is looked up in the activity's fragment manager; from
        // Lollipop on it is looked up in this fragment's child manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            FragmentManager fm = getActivity().getFragmentManager();
            mapFragment = ((MapFragment) fm.findFragmentById(R.id.mappa));
        } else {
            FragmentManager fm = getChildFragmentManager();
            mapFragment = ((MapFragment) fm.findFragmentById(R.id.mappa));
        }
        // onMapReady is called later on the main thread, after onCreateView has filled the
        // coordinate and label fields.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap gm) {

        LatLng ll = new LatLng(Latitudine, Longitudine);
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
        // The marker's title and snippet show Name and SubTitle, which may be null if the
        // arguments were missing or parsing stopped early.
        gm.addMarker(new MarkerOptions()
                .position(ll)
                .title(Name)
                .snippet(SubTitle)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_map)));
        // The camera's end state comes from the last call below: centred on the point at zoom 17,
        // tilted 40 degrees. The zoom-13 and zoom-10 moves and the 2000 ms zoom lead up to it.
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 10));
        gm.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        gm.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(ll).zoom(17).tilt(40).build()));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only clears any target fragment; nothing is written to outState.
        setTargetFragment(null, -1);
    }

}
