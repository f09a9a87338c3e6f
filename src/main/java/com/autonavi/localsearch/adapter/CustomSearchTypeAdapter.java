/*
 * Reuses SearchTypeAdapter's category groups and icons but replaces each group's child rows with
 * one grid of sub-category names. Tapping a grid cell writes that name into the keyword box,
 * instead of going through a list child-click listener. matchType maps free text back to a
 * category name using the same PoiCategories arrays and skips index 0 of each sub-list. Only the
 * child count, child object, child view and selectability are overridden; groups and ids come from
 * the parent.
 */
package com.autonavi.localsearch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.listitemadapter.SearchTypeAdapter;
import com.autonavi.localsearch.model.PoiCategories;

/**
 * The categories for a quick-search slot: one group per PoiCategories.PoiType, whose single child
 * is a grid of its SubPoiType names. Tapping a name puts it into the keyword box; the first name
 * ("全部") stands for the whole group and puts the group's name there.
 */
public class CustomSearchTypeAdapter extends SearchTypeAdapter {
    /**
     * Number of grid columns, and also the divisor in the row count that sets the grid height, so
     * both uses change together.
     */
    private static final int COLUMNS = 4;
    /** Height of one grid row, as in search_type_child_textview. */
    private static final int ROW_DP = 40;

    private Context mContext;
    private AutoCompleteTextView mKeywordView;

    public CustomSearchTypeAdapter(Context cxt, AutoCompleteTextView keywordView) {
        super(cxt);
        mContext = cxt;
        mKeywordView = keywordView;
    }

    /**
     * The category or sub-category whose name is the keyword (ignoring case and surrounding
     * blanks), or null when there is none.
     */
    public static String matchType(String keyword) {
        if (keyword == null) {
            return null;
        }
        String kw = keyword.trim();
        // Group names are searched before sub-names, so a word that is both returns the group
        // name; the array's own spelling is returned, not the trimmed keyword.
        for (int g = 0; g < PoiCategories.PoiType.length; g++) {
            if (kw.equalsIgnoreCase(PoiCategories.PoiType[g])) {
                return PoiCategories.PoiType[g];
            }
        }
        for (int g = 0; g < PoiCategories.SubPoiType.length; g++) {
            // Index 0 is "全部", which names no category by itself.
            for (int c = 1; c < PoiCategories.SubPoiType[g].length; c++) {
                if (kw.equalsIgnoreCase(PoiCategories.SubPoiType[g][c])) {
                    return PoiCategories.SubPoiType[g][c];
                }
            }
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group, because the whole sub-category list is shown inside a
        // single grid row.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child object is the group's whole name array, not one name, matching the single grid
        // child.
        return PoiCategories.SubPoiType[groupPosition];
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_type_children_grid, parent, false);
        }
        GridView grid = (GridView) convertView.findViewById(R.id.search_type_children_gridview);
        String[] names = PoiCategories.SubPoiType[groupPosition];
        grid.setNumColumns(COLUMNS);
        // A new ArrayAdapter is set on every call, so a reused row always shows the current
        // group's names.
        grid.setAdapter(new ArrayAdapter<String>(mContext, R.layout.search_type_child_textview,
                R.id.search_type_child_textview_text, names));
        // A grid inside a list row is measured one row high, so it is given the height of all rows.
        int rows = (names.length + COLUMNS - 1) / COLUMNS;
        grid.getLayoutParams().height = (int) (rows * ROW_DP
                * mContext.getResources().getDisplayMetrics().density + 0.5f);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions equal array indexes, so position 0 writes the group's own name
                // and every other position writes the sub-name at that index.
                String name = position == 0 ? PoiCategories.PoiType[groupPosition]
                        : PoiCategories.SubPoiType[groupPosition][position];
                mKeywordView.setText(name);
                // The cursor is put after the inserted text.
                mKeywordView.setSelection(name.length());
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The list gets no child clicks; taps reach only the grid's own item listener.
        return false;
    }
}
