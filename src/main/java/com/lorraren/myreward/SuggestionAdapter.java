/*
 * Backs a list of selectable options, where each row is a radio button with the option title plus
 * an amount line. getView reuses row views through a tagged holder, and wires both the radio and
 * the whole row to report the tapped option to the listener. selectItem is what changes the
 * checked state: it marks options by title and redraws the list.
 */
package com.lorraren.myreward;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.listeners.LorraRenSelectListener;
import com.lorraren.pojo.OptionItem;

import java.util.List;

public class SuggestionAdapter extends BaseAdapter {

    private List<OptionItem> items;
    private LayoutInflater inflater;
    private LorraRenSelectListener listener;

    public SuggestionAdapter(Context context, List<OptionItem> items, LorraRenSelectListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A fresh holder is kept only for a newly inflated row; for a recycled view it is replaced
        // by the one stored in the tag.
        SuggestionViewHolder viewHolder = new SuggestionViewHolder();

        if (view == null) {

            view = inflater.inflate(R.layout.activity_new_lorraren_suggestions_row, viewGroup, false);

            viewHolder.radio = (RadioButton) view.findViewById(R.id.radioButton);
            viewHolder.rowLayout = (TableRow) view.findViewById(R.id.trMain);
            viewHolder.amountText = (TextView) view.findViewById(R.id.textViewAmount);

            view.setTag(viewHolder);
        } else {

            viewHolder = (SuggestionViewHolder) view.getTag();
        }

        final OptionItem option = items.get(i);

        // Listeners are set on every bind because a recycled row may now show a different option.
        viewHolder.radio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onOptionSelected(option);
            }
        });

        viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onOptionSelected(option);
            }
        });

        // A checked option gets its "~" prefix in bold color via HTML; an unchecked one gets a
        // plain "~".
        if (option.isChecked()) {
            String color = "<b><font color='#00cdb4'>~</font></b>";
            viewHolder.radio.setText(Html.fromHtml(color + option.getTitle()));
        } else {
            viewHolder.radio.setText("~" + option.getTitle());
        }

        viewHolder.radio.setChecked(option.isChecked());

        // An option with subtitle 50 reads as "50 " followed by the label_sharks string.
        viewHolder.amountText.setText(option.getSubtitle() + " " + viewGroup.getContext().getString(R.string.label_sharks));

        return view;
    }

    public void selectItem(String title) {
        // Every option whose title equals the given one is checked and all others are unchecked,
        // so with duplicate titles more than one option ends up checked.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().equals(title))
                items.get(i).setChecked(true);
            else
                items.get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

    private class SuggestionViewHolder {

        RadioButton radio;
        TableRow rowLayout;
        TextView amountText;
    }
}
