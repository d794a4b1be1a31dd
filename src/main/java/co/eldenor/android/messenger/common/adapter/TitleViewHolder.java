/*
 * Holder type for section title rows, detected by instanceof when titles are bound.
 */
package co.eldenor.android.messenger.common.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TitleViewHolder extends RecyclerView.ViewHolder {

  public TitleViewHolder(View view) {
    super(view);
  }

}
