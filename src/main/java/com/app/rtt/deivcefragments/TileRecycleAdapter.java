/*
 * Shows map tiles in a RecyclerView as cards, with collapsible group headers whose child items are
 * inserted into or removed from the live list when the header is tapped. The adapter keeps two
 * lists: `tiles` is what is shown, and `allTiles` is a snapshot taken at construction that
 * expansion draws children from. In dialog mode, the card whose id matches the tile id stored in
 * preferences is highlighted and gets a clear button that reports to `OnClearClickListener`.
 * Outside dialog mode, a long press starts a multi-select mode tracked by position in
 * `selectedItems`, and normal taps go to `OnItemClickListener`.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;

public class TileRecycleAdapter extends RecyclerView.Adapter<TileRecycleAdapter.TileListViewHolder> {

    private static final int ITEM_HOLDER = 1;
    private static final int GROUP_HOLDER = 2;
    /**
     * Displayed rows; group expand and collapse edit this list in place.
     */
    private ArrayList<Tile> tiles;
    /**
     * Copy taken at construction; `setTiles` does not refresh it, so the children a group can
     * reveal stay those of the first list.
     */
    private ArrayList<Tile> allTiles;
    private OnItemClickListener listener;
    private OnClearClickListener clearListener;
    /**
     * Tile id, not a position, matched against `Tile.getId()` when binding in dialog mode.
     */
    private int selectedTile = 0;
    private SharedPreferences prefs;
    private boolean isDialog;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Selected positions mapped to true; a deselected position is deleted rather than set false,
     * so `size()` counts selected rows.
     */
    private SparseBooleanArray selectedItems;
    private boolean isSelectMode = false;

    public TileRecycleAdapter(Context context, ArrayList<Tile> tiles, RecyclerView rv, boolean isDialog) {
        this.context = context;
        this.tiles = tiles;
        this.recyclerView = rv;
        this.isDialog = isDialog;

        allTiles = new ArrayList<>();
        allTiles.addAll(this.tiles);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored tile id is read from a separate key in night mode, and defaults to 1 when the
        // key is absent.
        selectedTile = prefs.getInt(!Commons.isNightMode(context) ? "map_param" : "map_param_night", 1);

        selectedItems = new SparseBooleanArray();
    }

    /**
     * Same as the other constructor, but reads the selected id from the given preferences instead
     * of the default ones.
     */
    public TileRecycleAdapter(Context context, ArrayList<Tile> tiles, RecyclerView rv, boolean isDialog, SharedPreferences prefs) {
        this.context = context;
        this.tiles = tiles;
        this.recyclerView = rv;
        this.isDialog = isDialog;

        allTiles = new ArrayList<>();
        allTiles.addAll(this.tiles);

        this.prefs = prefs;
        selectedTile = prefs.getInt(!Commons.isNightMode(context) ? "map_param" : "map_param_night", 1);

        selectedItems = new SparseBooleanArray();
    }

    public ArrayList<Tile> getTiles() {
        return this.tiles;
    }

    public void setTiles(ArrayList<Tile> tiles) {
        this.tiles = tiles;
        notifyDataSetChanged();
    }

    public void setDialog(boolean isDialog) {
        this.isDialog = isDialog;
    }

    @androidx.annotation.NonNull
    @Override
    public TileListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Any view type other than `GROUP_HOLDER` gets the item layout.
        if (i != GROUP_HOLDER) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.tile_item, viewGroup, false);
            return new TileListViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.device_group_item, viewGroup, false);
            return new TileListViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull TileListViewHolder tileListViewHolder, int i) {

        // Group rows hide the settings button and the checkbox, and show an up or down arrow from
        // the tile's expanded flag.
        if (getItemViewType(i) == GROUP_HOLDER) {
            tileListViewHolder.groupCaption.setText(tiles.get(i).getName());
            tileListViewHolder.settingsButton.setVisibility(View.GONE);
            tileListViewHolder.groupShowCheck.setVisibility(View.GONE);
            tileListViewHolder.dropImage.setImageResource(tiles.get(i).isExpanded() ? R.drawable.ic_arrow_drop_up : R.drawable.ic_arrow_drop_down);

        } else {
            tileListViewHolder.nameText.setText(tiles.get(i).getName());
            tileListViewHolder.modelText.setText(tiles.get(i).getDescription());

            if (isDialog) {
                // Only the card whose id equals the stored selection is highlighted, and only that
                // card can show the clear button.
                if (tiles.get(i).getId() == selectedTile) {
                    tileListViewHolder.itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primaryContainer));


                    // For ids 12 and 13, the clear button stays hidden even on the selected card.
                    if (tiles.get(i).getId() >= 12 && tiles.get(i).getId() < 14) {
                        tileListViewHolder.clearButton.setVisibility(View.GONE);
                    } else {
                        tileListViewHolder.clearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    tileListViewHolder.itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.colorNavCards));

                    tileListViewHolder.clearButton.setVisibility(View.GONE);
                }
            } else {
                // Outside dialog mode, the highlight comes from the multi-select state of this
                // position, so rows rebound after a selection change keep their colour.
                tileListViewHolder.itemCard.setCardBackgroundColor(context.getResources().getColor(isSelectMode && selectedItems.get(i) ? R.color.md_theme_primaryContainer : R.color.colorNavCards));
            }

            if (isDialog) {
                tileListViewHolder.clearButton.setOnClickListener(v -> {

                    // The position is read at click time because the bound index `i` can go stale
                    // after rows are inserted or removed.
                    int pos = tileListViewHolder.getAdapterPosition();
                    if (clearListener != null && pos != RecyclerView.NO_POSITION) {
                        clearListener.OnClick(tiles.get(pos), pos);
                    }

                });
            } else {
                tileListViewHolder.icon.setImageResource(R.drawable.ic_map);
                tileListViewHolder.clearButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than `ITEM` is drawn as a group header.
        if (tiles.get(position).getType() == Tile.ItemType.ITEM) {
            return ITEM_HOLDER;
        } else {
            return GROUP_HOLDER;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setOnClearClickListener(OnClearClickListener listener) {
        this.clearListener = listener;
    }

    /**
     * Returns the live map, not a copy, so callers see later toggles.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Only sets the flag; nothing is rebound, so row colours update on the next bind or on the
     * next toggle.
     */
    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
    }

    public interface OnItemClickListener {
        void OnClick(Tile t, int pos);
    }
    public interface OnClearClickListener {
        void OnClick(Tile t, int pos);
    }


    /**
     * The holder has fields for both layouts; `findViewById` returns null for views absent from
     * the inflated layout, which is why listeners are attached only when their view exists.
     */
    public class TileListViewHolder extends RecyclerView.ViewHolder {

        private CardView groupLayout;
        private ImageView dropImage;
        private ImageView settingsButton;
        private TextView groupCaption;
        private MaterialCheckBox groupShowCheck;
        private TextView nameText;
        private TextView modelText;
        private CardView itemCard;
        private ImageView icon;
        private ImageView clearButton;

        public TileListViewHolder(@androidx.annotation.NonNull View itemView) {
            super(itemView);
            groupLayout = itemView.findViewById(R.id.group_title_card);
            dropImage = itemView.findViewById(R.id.dropdown_button);
            settingsButton = itemView.findViewById(R.id.settings_button);
            groupCaption = itemView.findViewById(R.id.group_name_text);
            groupShowCheck = itemView.findViewById(R.id.show_group_checkbox);
            nameText = itemView.findViewById(R.id.name_text);
            modelText = itemView.findViewById(R.id.model_text);
            itemCard = itemView.findViewById(R.id.tracker_recycle);
            icon = itemView.findViewById(R.id.icon_image);
            clearButton = itemView.findViewById(R.id.clear_button);

            // Only group layouts contain this card, so only headers get the expand and collapse
            // handler.
            if (groupLayout != null) {
                groupLayout.setOnClickListener(v -> {
                    if (tiles.get(getAdapterPosition()).isExpanded()) {
                        // Walks backwards so each removal shifts only indexes that were already
                        // visited; a forward walk would skip the item after each removed child.
                        for (int i = tiles.size() - 1; i >= 0; i--) {

                            if (tiles.get(i).getType() == Tile.ItemType.ITEM && tiles.get(i).getParentId() == tiles.get(getAdapterPosition()).getId()) {
                                tiles.remove(i);
                                notifyItemRemoved(i);
                            }
                        }

                        tiles.get(getAdapterPosition()).setExpanded(false);
                        dropImage.setImageResource(R.drawable.ic_arrow_drop_down);


                    } else {

                        tiles.get(getAdapterPosition()).setExpanded(true);
                        dropImage.setImageResource(R.drawable.ic_arrow_drop_up);

                        // Records whether the header is the last row before expanding, so the
                        // newly added children can be scrolled into view.
                        boolean isLast = true;

                        if (getAdapterPosition() != getItemCount() - 1) {
                            isLast = false;
                        }


                        // Children are inserted one after another directly below the header, in
                        // `allTiles` order; for example, a header at 3 with two children puts them
                        // at 4 and 5.
                        int count = getAdapterPosition();


                        for (Tile t : allTiles) {
                            if (t.getParentId() == tiles.get(getAdapterPosition()).getId() && t.getType() == Tile.ItemType.ITEM) {
                                count++;
                                tiles.add(count, t);
                                notifyItemInserted(count);
                            }
                        }

                        if (isLast) {
                            recyclerView.scrollToPosition(getItemCount() - 1);
                        }

                    }
                });

            }


            if (itemCard != null) {
                itemCard.setOnClickListener(v -> {


                    // Both plain clicks and select-mode toggles run only when an item listener has
                    // been set.
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            if (!isSelectMode) {

                                listener.OnClick(tiles.get(position), position);
                            } else {


                                // In select mode a tap toggles this position instead of reporting
                                // the click.
                                if (selectedItems.get(position)) {

                                    itemCard.setCardBackgroundColor(Color.WHITE);
                                    selectedItems.delete(position);
                                } else {

                                    itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primaryContainer));
                                    selectedItems.append(position, true);
                                }
                                // Deselecting the last row ends select mode, so the next tap is a
                                // normal click again.
                                if (selectedItems.size() == 0) {
                                    isSelectMode = false;
                                }
                            }
                        }
                    }
                });

                // `isDialog` is read when the holder is created, so calling `setDialog` later does
                // not add or remove long-press selection on holders that already exist.
                if (!isDialog) {

                    itemCard.setOnLongClickListener(v -> {


                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            if (!isSelectMode) {
                                // The first long press enters select mode and selects the pressed
                                // row.
                                isSelectMode = true;

                                itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primaryContainer));
                                selectedItems.append(position, true);
                            } else {


                                if (selectedItems.get(position)) {

                                    itemCard.setCardBackgroundColor(Color.WHITE);
                                    selectedItems.delete(position);
                                } else {

                                    itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primaryContainer));
                                    selectedItems.append(position, true);
                                }
                            }

                            if (selectedItems.size() == 0) {
                                isSelectMode = false;
                            }


                        }
                        // Returning true consumes the long press, so no click also fires.
                        return true;
                    });
                }
            }


        }
    }

}
