/*
 * Binds a list of Person objects to rows inflated from a layout resource. Each row gets name and
 * email text views and, if the layout has one, a check box that both shows and sets that person's
 * selected flag. The public constructor uses person_row; the protected one lets a subclass pick
 * another row layout.
 */
package com.takusemba.gmailnotification;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the saved people: name, email and a "notify me" check box bound to Person.selected.
 * A null list shows as empty. A row layout without the check box shows name and email only.
 */
public class Myadapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<Person> list;
    private int row;

    public Myadapter(Activity activity, ArrayList<Person> list) {
        this(activity, list, R.layout.person_row);
    }

    protected Myadapter(Activity activity, ArrayList<Person> list, int row) {
        this.activity = activity;
        this.list = list == null ? new ArrayList<Person>() : list;
        this.row = row;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row only until the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(row, parent, false);
        }
        final Person person = list.get(position);
        ((TextView) view.findViewById(R.id.row_name)).setText(person.getName());
        ((TextView) view.findViewById(R.id.row_email)).setText(person.getEmail());
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_check);
        if (checkBox != null) {
            // A recycled row still carries the listener of the person it showed before; clearing
            // it first keeps setChecked from writing this person's state onto that other person.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(person.isSelected());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    person.setSelected(isChecked);
                }
            });
        }
        return view;
    }
}
