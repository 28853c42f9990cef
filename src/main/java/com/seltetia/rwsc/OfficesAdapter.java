/*
 * Shows Office entries as rows with a name, a one-line description and, when LocationUpdater has a
 * last known location, the distance from there in miles. The constructor prepares one
 * DecimalFormat and the unit suffix, which every getView call then shares. Each row sets its
 * fraction digits again before formatting, because the previous row may have changed them.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltetia.rwsc.Office.Office;
import com.seltetia.rwsc.geocoding.LocationUpdater;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class OfficesAdapter extends ArrayAdapter<Office> {
    private Context m_ctx;
    private String m_distance_end;
    private DecimalFormat m_df;

    public OfficesAdapter(Context context, ArrayList<Office> offices) {
       // Passes resource 0 because getView inflates office_cell itself.
       super(context, 0, offices);
       m_ctx = context;
       // Unit suffix placed after the number with a space, as in "2.3 <suffix>".
       m_distance_end = m_ctx.getResources().getString(R.string.distance_label_end);
       m_df = new DecimalFormat("0.0");
       // FLOOR truncates rather than rounds, so 2.37 shows as 2.3 and never as 2.4.
       m_df.setRoundingMode(RoundingMode.FLOOR);
       m_df.setDecimalSeparatorAlwaysShown(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       if (convertView == null) {
          LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = li.inflate(R.layout.office_cell, null);
       }
       TextView name = (TextView)convertView.findViewById(R.id.office_cell_name);
       TextView desc = (TextView)convertView.findViewById(R.id.office_cell_desc);
       TextView dist = (TextView)convertView.findViewById(R.id.office_distance);
       View distBlock = convertView.findViewById(R.id.distance_block);

       dist.setTypeface(RootController.fontBold);
       name.setTypeface(RootController.fontRoman);
       desc.setTypeface(RootController.fontRoman);

       Office office = getItem(position);
       Location loc = LocationUpdater.getLastLocation();
       if (loc != null)   {
           distBlock.setVisibility(View.VISIBLE);
           // distanceBetween writes the distance in metres into res[0].
           float[] res = new float[]{0};
           Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), office.latitude, office.longitude, res);
           // Converts metres to miles at 1609.344 m per mile, e.g. 3218.688 m gives 2.0.
           double distance = res[0] / 1609.344;
           String distanceText = "";

           // A fractional part below 0.1 is shown as a whole number: a maximum of 0 digits also
           // lowers the pattern's minimum of one, so 2.05 prints "2" instead of "2.0".
           if (distance - Math.floor(distance) < 0.1) {
               m_df.setMaximumFractionDigits(0);
               distanceText += m_df.format(distance);
           } else {
               // Resets to one digit, so 2.37 gives "2.3".
               m_df.setMaximumFractionDigits(1);
               distanceText += m_df.format(distance);
           }

           distanceText += " " + m_distance_end;
           dist.setText(distanceText);
           } else {
               // Without a location the distance block is hidden rather than left showing an old
               // value.
               distBlock.setVisibility(View.GONE);
        }

       // Each run of newlines becomes one space, so a multi-line address fits on the single
       // description line.
       String representation = office.textRepresentation.replaceAll("\n+", " ");
       desc.setText(representation);
       name.setText(office.name);

       return convertView;
    }

}
