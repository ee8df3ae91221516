/*
 * Binds a list of Promo entries to cards in a RecyclerView. onCreateViewHolder inflates one card
 * layout and the holder looks up its views once. onBindViewHolder fills the title, the banner
 * through Picasso, the date or an expired marker, the price and the URL, then sets a click
 * handler. A click either opens PromoDetailActivity with the entry's fields or shows a dialog
 * offering a phone call to a number kept in default SharedPreferences. The adapter keeps the
 * caller's list object itself, so clear and addAll change that list before redrawing every row.
 */
package it.calroro.autocontrollo.Promo;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.calroro.autocontrollo.Promo.Model.Promo;
import it.calroro.autocontrollo.R;

import java.util.List;

public class PromoListAdapter extends RecyclerView.Adapter<PromoListAdapter.PromoViewHolder>
{
    /**
     * The list given to the constructor, kept as is: the caller and this adapter see the same
     * changes.
     */
    List<Promo> promo;
    Activity activity;
    /**
     * Set again at every bind. The CHIAMA button reads it only when pressed.
     */
    private SharedPreferences sharedPreferences;

    public PromoListAdapter(List<Promo> promo, Activity activity) {
        this.promo = promo;
        this.activity = activity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The view type i is not read, because every row uses the same card layout.
     */
    public PromoListAdapter.PromoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_singleitem, viewGroup, false);
        PromoViewHolder promoViewHolder = new PromoViewHolder(v);
        return promoViewHolder;
    }

    @Override
    public void onBindViewHolder(final PromoViewHolder ViewHolder, final int i) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        ViewHolder.TitleTV.setText(promo.get(i).Title);

        // A null Banner throws here. An empty one loads nothing and clears what a recycled row
        // showed.
        if (!promo.get(i).Banner.equals("")) {
            Picasso.get()
                    .load(promo.get(i).Banner)
                    .placeholder(R.drawable.placeholder)
                    .into(ViewHolder.Banner);
        } else {
            Picasso.get().cancelRequest(ViewHolder.Banner);
            ViewHolder.Banner.setImageDrawable(null);
        }

        // Scaduta 0 shows the date; any other value shows SCADUTA in red.
        if (promo.get(i).Scaduta == 0) {
            ViewHolder.DateTV.setText(promo.get(i).Date);
            // A recycled row may still hold the red; the date takes the price's colour, as laid
            // out.
            ViewHolder.DateTV.setTextColor(ViewHolder.PrezzoTV.getTextColors());
        } else {
            ViewHolder.DateTV.setText("SCADUTA");
            ViewHolder.DateTV.setTextColor(Color.RED);
        }
        // The euro sign is appended to the raw text, so Prezzo "19.90" shows as "19.90 €".
        ViewHolder.PrezzoTV.setText(promo.get(i).Prezzo + " €");
        ViewHolder.UrlDetailsPageTV.setText(promo.get(i).UrlDetailsPage);


        // The click handler indexes the list with this value read at bind time, not with i. Each
        // rebind installs a new listener holding a fresh value.
        final int position = ViewHolder.getLayoutPosition();

        ViewHolder.cv.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v)
            {
                // Any exception raised while handling the click, such as an index past the end of
                // the list, is caught and the click does nothing.
                try {
                    // Only the value 1 opens the details page, passing url, banner, title and
                    // price as string extras. Any other value shows the contact dialog.
                    if(promo.get(position).DescriptionIsEmpty == 1) {
                        Intent detailsPage = new Intent(ViewHolder.Banner.getContext(), PromoDetailActivity.class);
                        detailsPage.putExtra("url", promo.get(position).UrlDetailsPage);
                        detailsPage.putExtra("banner", promo.get(position).Banner);
                        detailsPage.putExtra("title", promo.get(position).Title);
                        detailsPage.putExtra("price", promo.get(position).Prezzo);
                        ViewHolder.Banner.getContext().startActivity(detailsPage);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Vuoi maggiori Informazioni?");
                        builder.setMessage("Non esitare a contattarci!");
                        builder.setCancelable(true);
                        builder.setPositiveButton("CHIAMA", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A missing or empty telnumber_società does nothing. The call
                                // starts only if CALL_PHONE is already granted; otherwise the
                                // press is ignored, because no permission is requested here.
                                if (!sharedPreferences.getString("telnumber_società", "").equals("")) {
                                    Uri number = Uri.parse("tel:" + sharedPreferences.getString("telnumber_società", ""));
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                                    if (ActivityCompat.checkSelfPermission(ViewHolder.Banner.getContext(), Manifest.permission.CALL_PHONE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                        ViewHolder.Banner.getContext().startActivity(callIntent);
                                    }
                                }
                            }
                        });
                        // Annulla only closes the dialog. With setCancelable(true), back or a
                        // touch outside the dialog closes it as well.
                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }catch (Exception ex ){

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The size of the shared list, so rows appear or vanish as the caller changes it and
        // notifies.
        return promo.size();
    }

    /**
     * Caches the card's views by id so each bind only sets their content.
     */
    public static class PromoViewHolder extends RecyclerView.ViewHolder
    {
        CardView cv;
        TextView TitleTV, PrezzoTV, UrlDetailsPageTV, DateTV;
        ImageView Banner;

        PromoViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            TitleTV = (TextView) itemView.findViewById(R.id.title);
            Banner = (ImageView) itemView.findViewById(R.id.banner);
            PrezzoTV = (TextView) itemView.findViewById(R.id.prezzo);
            DateTV = (TextView) itemView.findViewById(R.id.data);
            UrlDetailsPageTV = (TextView) itemView.findViewById(R.id.url);
        }
    }

    /**
     * Empties the caller's list too, because it is the same object, then redraws every row.
     */
    public void clear() {
        promo.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without checking for duplicates, so an entry added twice shows twice.
     */
    public void addAll(List<Promo> list) {
        promo.addAll(list);
        notifyDataSetChanged();
    }
}
