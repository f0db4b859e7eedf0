/*
 * Builds a small untitled dialog that offers two choices for centering a map: the user's position
 * or the configured destination. createDialog fills a ListView with two labels, icons and layout
 * from CenterAdapter. On a tap it closes the dialog and calls the listener method for that
 * position. The destination label embeds the name read from Configuration.
 */
package se.norrotec.mobil.map;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Configuration;

public class CenterMapDialog extends Dialog {

    /**
     * Callbacks a caller gets when the user picks one of the two list items.
     */
    public static interface CenterMapDialogListener {
        void centerOnUser();
        void centerOnDestination();
    }

    public CenterMapDialog(Context context) {
        super(context);
    }
    
    /**
     * Returns a dialog holding a CenterAdapter.
     */
    public static Dialog createDialog(Context context, final CenterMapDialogListener listener) {
        final CenterMapDialog dialog = new CenterMapDialog(context);
        // Android needs window features requested before content is set, so this comes before
        // setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Order matters: index 0 is the user's position and index 1 is the destination. The click
        // handler and getIcon both rely on it.
        String[] items = new String[] {
                context.getString(R.string.label_snap_to_current_position),
                context.getString(R.string.label_format_snap_to_destination, getDestinationName(context)),
        };
        
        listView.setAdapter(new CenterAdapter(context, R.layout.position_cell, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the callback runs. With a null listener a tap only
                // closes it.
                dialog.cancel();
                if (listener != null) {
                    // Only two items exist, so any position other than 0 means the destination.
                    if (position == 0) {
                        listener.centerOnUser();
                    } else {
                        listener.centerOnDestination();
                    }
                }
            }
        });
        
        dialog.setContentView(listView);
        
        return dialog;
    }
    
    private static String getDestinationName(Context context) {
        return Configuration.getInstance(context).getName();
    }
    
    private static class CenterAdapter extends ArrayAdapter<String> {
        private int resource;

        public CenterAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            // The layout ID is kept so getView can inflate the same layout itself.
            this.resource = textViewResourceId;
        }

        private int getIcon(int position) {
            // Icons follow the item order in createDialog: a person for the user, a city for the
            // destination.
            return position == 0 ? R.drawable.person : R.drawable.city;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(resource, parent, false);
                // The holder is built once per inflated row and reused when the row is recycled.
                convertView.setTag(new ViewHolder(convertView));
            }
            
            ViewHolder holder = (ViewHolder)convertView.getTag();
            holder.textView.setText(getItem(position));
            // The icon goes to the left of the text. The zeros leave the other three sides without
            // a drawable.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(getIcon(position), 0, 0, 0);
            
            return convertView;
        }
        
        private class ViewHolder {
            protected TextView textView;
            
            public ViewHolder(View view) {
                // The row layout must contain a TextView with the id android.R.id.text1.
                this.textView = (TextView)view.findViewById(android.R.id.text1);
            }
        }
    }
}
