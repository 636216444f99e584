/*
 * Supplies the rows of a playlist picker from a list of names. Each row takes one of three
 * layouts, chosen by content and position: a separator for the "-sep-" marker, a create-playlist
 * row at position 0, and an ordinary playlist row everywhere else.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.R;

import java.util.List;

public class SelectPlaylistAdapter extends ArrayAdapter<String> {

   Context context;
   View view;
   List<String> names;

   public SelectPlaylistAdapter(Context context, int resource, List<String> names) {
      super(context, resource, names);
      this.names = names;
      this.context = context;
   }

   @NonNull
   @Override
   public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      // A recycled row is reused, and a fresh layout is inflated only when none is given.
      view = convertView;

      if (view == null) {
         LayoutInflater inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         if (inflater != null) {
            view = inflater.inflate(R.layout.playlist_select_item, null);
         }
      }

      // Each branch sets the visibility of every section, so a recycled row never keeps the layout
      // of the row it last showed.
      if(names.get(position).equals("-sep-")) {
         view.findViewById(R.id.playlist_select_item_separator).setVisibility(View.VISIBLE);
         view.findViewById(R.id.playlist_select_layout).setVisibility(View.GONE);
         view.findViewById(R.id.playlist_select_create_layout).setVisibility(View.GONE);
      }
      else {
         view.findViewById(R.id.playlist_select_item_separator).setVisibility(View.GONE);
         // Position 0 is the create row, and its label also comes from the list, names.get(0).
         if(position == 0) {
            view.findViewById(R.id.playlist_select_create_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.playlist_select_layout).setVisibility(View.GONE);
            TextView newPlaylistText = view.findViewById(R.id.playlist_select_new_playlist_text);
            newPlaylistText.setText(names.get(position));
         }
         else {
            view.findViewById(R.id.playlist_select_create_layout).setVisibility(View.GONE);
            view.findViewById(R.id.playlist_select_layout).setVisibility(View.VISIBLE);
         }

         // The title is set for both the create row and playlist rows. Separator rows leave it
         // unchanged.
         TextView textView = ((TextView) view.findViewById(R.id.playlist_select_title));

         textView.setText(names.get(position));

      }

      return view;
   }
}
