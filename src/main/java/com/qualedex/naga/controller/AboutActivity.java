/*
 * Shows an about screen: a list with a version header, four section rows and a footer, where
 * tapping a section opens its content through AppController. The adapter puts the header at
 * position 0 and the footer after the last section, and the click handler's position numbers
 * depend on that layout. The privacy, terms and acknowledgements rows pass a bundled HTML asset
 * URL. The device ID row passes plain text instead.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.Babbage;
import com.qualedex.naga.AppController;
import com.qualedex.naga.AppUtils;
import com.qualedex.naga.AssetUtils;
import com.qualedex.naga.R;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity {

    private ListView sectionList;
    /**
     * Inflated once in onCreate and handed out by the adapter for the first and last positions, so
     * these rows are never inflated again.
     */
    private View headerRow;
    private View footerRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        View root = inflater.inflate(R.layout.about_activity, null);
        setContentView(root);

        sectionList = (ListView) root.findViewById(R.id.about_section_list);
        sectionList.setAdapter(new SectionAdapter());
        // Positions follow the adapter's numbering: 1 to 3 are the privacy, terms and
        // acknowledgements rows, and 4 is the device ID row. Positions 0 and 5 fail isEnabled, so
        // ListView does not report clicks on them, and the default case in practice serves only
        // position 4.
        sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 1:
                        showWebPage(getString(R.string.about_privacy_policy_section),
                                AssetUtils.getAssetUrl(AboutActivity.this, "info", "privacy.html"));
                        break;
                    case 2:
                        showWebPage(getString(R.string.about_terms_of_use_section),
                                AssetUtils.getAssetUrl(AboutActivity.this, "info", "tou.html"));
                        break;
                    case 3:
                        showWebPage(getString(R.string.about_acknowledgments_section),
                                AssetUtils.getAssetUrl(AboutActivity.this, "info", "acknowledgements.html"));
                        break;
                    default:
                        showTextDialog(getString(R.string.about_device_id_section), Babbage.getDeviceID());
                        break;
                }
            }
        });

        // Header and footer are inflated after setAdapter. This works because getView reads these
        // fields only when the list builds its rows during layout, after onCreate has returned.
        // Passing the list as parent with attachToRoot false gives the row the list's layout
        // params without adding it to the list.
        headerRow = inflater.inflate(R.layout.about_header_row, sectionList, false);
        TextView appVersionField = (TextView) headerRow.findViewById(R.id.about_header_row_app_version_field);
        TextView babbageVersionField = (TextView) headerRow.findViewById(R.id.about_header_row_babbage_version_field);

        appVersionField.setText(AppUtils.describeApp(this));
        babbageVersionField.setText(AppUtils.describeBabbage(this));

        footerRow = inflater.inflate(R.layout.about_footer_row, sectionList, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.about_close_item:
                close();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void close() {
        finish();
    }

    /**
     * startAboutSection receives either a page URL or a message, with null in the other slot.
     */
    private void showWebPage(String sectionTitle, String pageUrl) {
        AppController.getInstance().startAboutSection(this, sectionTitle, pageUrl, null);
    }

    private void showTextDialog(String sectionTitle, String message) {
        AppController.getInstance().startAboutSection(this, sectionTitle, null, message);
    }


    /**
     * Rows are the four labels in items, shifted down by one to leave room for the header row.
     */
    private class SectionAdapter extends BaseAdapter {

        private List<String> items;

        public SectionAdapter() {
            items = new ArrayList<String>();
            items.add(getString(R.string.about_privacy_policy_section));
            items.add(getString(R.string.about_terms_of_use_section));
            items.add(getString(R.string.about_acknowledgments_section));
            items.add(getString(R.string.about_device_id_section));
        }

        @Override
        public int getCount() {
            // With four sections the count is 6: header at 0, sections at 1 to 4, footer at 5.
            return items.size() + 2; // account for header and footer
        }

        @Override
        public Object getItem(int position) {
            // Header and footer have no label, so they give null; for example position 3 maps to
            // items.get(2), the acknowledgements label.
            return (position == 0 || position > items.size()) ? null : items.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types let ListView recycle header, section and footer rows separately, so
            // a reusable view passed to getView is always of the kind asked for.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;

            if (position == 0) {
                type = 0;
            } else if (position <= items.size()) {
                type = 1;
            } else {
                type = 2;
            }

            return type;
        }

        @Override
        public boolean isEnabled(int position) {
            return (position != 0 && position <= items.size());
        }

        @Override
        public View getView(int position, View reusableView, ViewGroup parent) {
            View v = reusableView;

            // For the header and footer, any offered view is that same stored instance, so it is
            // returned unchanged; only a null view falls back to the field.
            if (position == 0) {
                if (v == null) {
                    v = headerRow;
                }
            } else if (position > items.size()) {
                if (v == null) {
                    v = footerRow;
                }
            } else {
                // Section rows are recycled between positions, so the label is set on every call,
                // not only when the row is first inflated.
                String itemText = (String) getItem(position);

                if (v == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    v = inflater.inflate(R.layout.about_section_row, parent, false);
                }

                TextView labelField = (TextView) v.findViewById(R.id.about_section_row_label);
                labelField.setText(itemText);
            }

            return v;
        }
    }
}
