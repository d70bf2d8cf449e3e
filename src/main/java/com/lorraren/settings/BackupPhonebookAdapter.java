package com.lorraren.settings;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.BackupResponse;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per phonebook backup (date and contact count, with a save button). Rows can be selected
 * for deletion; the host is told of taps, long presses and saves.
 */
public class BackupPhonebookAdapter extends RecyclerView.Adapter<BackupPhonebookAdapter.BackupViewHolder> {

    public interface SelectionListener {
        void onItemClicked(int position);

        void onItemLongClicked(int position);

        void onSaveClicked(int position);
    }

    private final List<BackupResponse.BackupItem> backups;
    private final Context context;
    private final SelectionListener listener;
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    // Rows whose selection was cleared and still show it until clearChanges redraws them.
    private final List<Integer> changedItems = new ArrayList<>();

    public BackupPhonebookAdapter(List<BackupResponse.BackupItem> backups, Context context, SelectionListener listener) {
        this.backups = backups;
        this.context = context;
        this.listener = listener;
    }

    class BackupViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateView;
        private final TextView countView;
        private final ImageView saveView;

        BackupViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.textview_backup_date);
            countView = (TextView) itemView.findViewById(R.id.textview_backup_count);
            saveView = (ImageView) itemView.findViewById(R.id.imageview_backup_save);
        }
    }

    @Override
    public BackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_backup_phonebook, parent, false));
    }

    @Override
    public void onBindViewHolder(final BackupViewHolder holder, int position) {
        BackupResponse.BackupItem item = backups.get(position);
        holder.dateView.setText(AppUtils.formatDateTime(item.getBackupDate()));
        holder.countView.setText(context.getString(R.string.text_backup_contacts_count, item.getTotalContact()));
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, selectedItems.get(position) ? R.color.colorBackupSelected : R.color.white));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClicked(holder.getAdapterPosition());
                return true;
            }
        });
        holder.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSaveClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return backups.size();
    }

    public int getBackupCount() {
        return backups.size();
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedIds() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    public void selectAll() {
        for (int i = 0; i < backups.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops the selection; the rows are redrawn by clearChanges.
     */
    public void clearSelection() {
        changedItems.addAll(getSelectedIds());
        selectedItems.clear();
    }

    public void clearChanges() {
        for (int position : changedItems) {
            if (position < backups.size()) {
                notifyItemChanged(position);
            }
        }
        changedItems.clear();
    }

    /**
     * Redraws the list after backups were removed from it.
     */
    public void refreshItems() {
        selectedItems.clear();
        changedItems.clear();
        notifyDataSetChanged();
    }
}
