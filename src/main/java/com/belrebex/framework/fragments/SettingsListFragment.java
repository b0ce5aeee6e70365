/*
 * All entries live in one list that the adapter holds by reference, so addPreferencesPage only has
 * to append and notify. Clicking an entry runs its listener, which builds a PreferencesPage with
 * the resource ids in its arguments. A child fragment transaction then puts that page in the
 * settings_page container. PreferencesPage inflates the extra resource before the main one and
 * removes hidden categories from the top level of the resulting screen.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrebex.framework.R;
import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;

import java.util.ArrayList;

/**
 * The settings page of the overlay: a list of section headers and entries, and beside it the
 * preferences of the entry opened last. The preferences store their values in the default shared
 * preferences, where FeralGameActivity.getPreferences reads them.
 */
public class SettingsListFragment extends MessageReceiverFragment implements AdapterView.OnItemClickListener
{
    /**
     * Shared with the adapter by reference, so entries added before or after onCreateView both
     * show.
     */
    public final ArrayList<SettingsEntry> entries = new ArrayList<>();
    /**
     * Null until onCreateView, which is why addPreferencesPage checks it before notifying.
     */
    public EntryAdapter adapter;

    /**
     * Adds an entry titled titleRes that opens a page with the preferences of xmlResId. When
     * extraXmlResId is not 0, its preferences head the page. key is kept as the entry's tag.
     */
    public final void addPreferencesPage( final int xmlResId, final int extraXmlResId, int titleRes, String key ) {
        SettingsEntry entry = new SettingsEntry();
        entry.isHeader = false;
        entry.titleResId = titleRes;
        // With no summary and no icon, the row shows only its title.
        entry.summaryResId = 0;
        entry.iconResId = 0;
        entry.tag = key;
        // The ids are captured as finals, so each entry opens its own page on every click.
        entry.listener = new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openPage( xmlResId, extraXmlResId );
            }
        };
        entries.add( entry );

        // Entries added before the view exists need no notify, since the adapter made later reads
        // the list as it stands then.
        if ( adapter != null )
            adapter.notifyDataSetChanged();
    }

    /**
     * Shows a page of preferences beside the list, in place of the one shown before.
     */
    public final void openPage( int xmlResId, int extraXmlResId ) {
        // A new page is made on each open, and its ids go into the arguments rather than fields so
        // that the system can rebuild it from the Bundle.
        PreferencesPage page = new PreferencesPage();
        Bundle args = new Bundle();
        args.putInt( PreferencesPage.ARG_XML, xmlResId );
        args.putInt( PreferencesPage.ARG_EXTRA_XML, extraXmlResId );
        page.setArguments( args );

        // The transaction is not added to the back stack.
        getChildFragmentManager()
                .beginTransaction()
                .replace( R.id.settings_page, page )
                .commit();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.feral_settings_list, container, false );
        // A new adapter is made with each view, over the same entries list.
        adapter = new EntryAdapter( inflater, entries );
        ListView listView = view.findViewById( R.id.settings_list );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( this );
        return view;
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // Headers are not clickable; an entry without a listener does nothing.
        SettingsEntry entry = entries.get( position );
        if ( !entry.isHeader && entry.listener != null )
            entry.listener.onClick( view );
    }

    /**
     * One row per entry; headers are shown in capitals and cannot be clicked.
     */
    public static final class EntryAdapter extends BaseAdapter {
        public final LayoutInflater inflater;
        public final ArrayList<SettingsEntry> entries;

        public EntryAdapter( LayoutInflater inflater, ArrayList<SettingsEntry> entries ) {
            this.inflater = inflater;
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem( int position ) {
            return entries.get( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, which turns the
            // headers off.
            return false;
        }

        @Override
        public boolean isEnabled( int position ) {
            return !entries.get( position ).isHeader;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // Rows are recycled, so every step below resets each view's text, caps and visibility;
            // leaving one out would show a previous row's values.
            View row = convertView != null ? convertView : inflater.inflate( R.layout.feral_settings_entry, parent, false );
            SettingsEntry entry = entries.get( position );

            TextView title = row.findViewById( R.id.settings_entry_title );
            title.setText( entry.titleResId != 0 ? row.getResources().getString( entry.titleResId ) : "" );
            title.setAllCaps( entry.isHeader );

            TextView summary = row.findViewById( R.id.settings_entry_summary );
            if ( entry.summaryResId != 0 ) {
                summary.setText( entry.summaryResId );
                summary.setVisibility( View.VISIBLE );
            }
            else {
                summary.setVisibility( View.GONE );
            }

            ImageView icon = row.findViewById( R.id.settings_entry_icon );
            if ( entry.iconResId != 0 ) {
                icon.setImageResource( entry.iconResId );
                icon.setVisibility( View.VISIBLE );
            }
            else {
                icon.setVisibility( View.GONE );
            }
            return row;
        }
    }

    /**
     * The preferences of one page. A HideablePreferenceCategory whose native flag is set is left
     * out.
     */
    public static final class PreferencesPage extends PreferenceFragment {
        static final String ARG_XML = "xml";
        static final String ARG_EXTRA_XML = "extraXml";

        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );

            Bundle args = getArguments();
            // getInt gives 0 for a missing key, so a page built without ARG_EXTRA_XML adds no
            // extra preferences.
            int extraXmlResId = args.getInt( ARG_EXTRA_XML );
            if ( extraXmlResId != 0 )
                addPreferencesFromResource( extraXmlResId );
            addPreferencesFromResource( args.getInt( ARG_XML ) );

            PreferenceScreen screen = getPreferenceScreen();
            // The loop walks backwards so that a removal does not shift the items still to visit:
            // with four items, removing index 2 leaves indexes 0 and 1 in place. Only the screen's
            // top-level items are checked.
            for ( int i = screen.getPreferenceCount() - 1; i >= 0; i-- ) {
                Preference preference = screen.getPreference( i );
                if ( preference instanceof HideablePreferenceCategory && ((HideablePreferenceCategory) preference).hidden )
                    screen.removePreference( preference );
            }
        }
    }
}
