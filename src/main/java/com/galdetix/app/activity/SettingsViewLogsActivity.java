package com.galdetix.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galdetix.app.R;
import com.galdetix.app.fragment.SettingsViewLogsFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;
import com.galdetix.util.Ln;

public class SettingsViewLogsActivity extends BaseSinglePaneActivity<SettingsViewLogsFragment>
{
    private static final int MENU_DELETE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Empty title: the item always appears in the action bar as the discard icon alone.
        final MenuItem item = menu.add(0, MENU_DELETE, 0, "");
        item.setIcon(R.drawable.ic_action_discard);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Deletes the log file and restarts the activity when the delete item is selected.
     *
     * @param featureId The panel that the menu is in.
     * @param item the selected menu item
     * @return the result of the default handling
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId()) {
            case MENU_DELETE:
                // The result is only logged. The activity is then relaunched with the same intent
                // so the pane is rebuilt after the delete.
                final boolean deleted = com.galdetix.util.Ln.getLogFile().delete();
                com.galdetix.util.Ln.i(new StringBuilder("File deleted successfully? ").append(deleted ? "YES" : "NO").toString());
                finish();
                startActivity(getIntent());
                break;
        }
        // Every item, delete included, still falls through to the default handling.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected SettingsViewLogsFragment onCreatePane()
    {
        return new SettingsViewLogsFragment();
    }
}
