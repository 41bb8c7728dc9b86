/*
 * Base screen for item details whose options menu offers share, save and delete. Subclasses pass
 * the menu ids to show through setActions. The menu is rebuilt, and enableActions makes those
 * items visible. Menu selections dispatch to the subclass's share and save and to the built-in
 * delete, which confirms in a dialog and then removes the item from history. toggleDeleteAndSave
 * swaps which of save or delete is visible after a save or delete.
 */
package com.a9.flow.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogTwoOptions;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;

import java.util.List;

/**
 * The base activity for showing item details with share, save and delete actions.
 */
public abstract class DetailsActivity extends FlowAsyncLoadActivity {

    /**
     * Ids of menu items to reveal; may be set before the menu exists and is applied when it is
     * created.
     */
    private List<Integer> m_enabledActions = null;

    /**
     * Null until onCreateOptionsMenu runs; enableActions and toggleDeleteAndSave do nothing before
     * then.
     */
    private Menu m_menu = null;

    @Override
    protected void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);
        setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_menu) {
        getMenuInflater().inflate(R.menu.details_menu, a_menu);
        m_menu = a_menu;
        enableActions();
        return super.onCreateOptionsMenu(a_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_menuItem) {
        boolean success;
        switch (a_menuItem.getItemId()) {
            case R.id.action_share:
                success = shareItem();
                break;
            case R.id.action_save:
                success = saveItem();
                break;
            case R.id.action_delete:
                success = deleteItem();
                break;
            default:
                // Ids other than the three actions, such as navigation, fall back to the
                // superclass.
                success = super.onOptionsItemSelected(a_menuItem);
                break;
        }
        return success;
    }

    public void setActions(List<Integer> a_resIds) {
        m_enabledActions = a_resIds;
        // Triggers onCreateOptionsMenu again so the new list is applied; items only ever become
        // visible here, never hidden.
        supportInvalidateOptionsMenu();
    }

    private void enableActions() {
        if (m_menu != null) {
            if (m_enabledActions != null) {
                MenuItem item;
                for (Integer res : m_enabledActions) {
                    item = m_menu.findItem(res);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
            }
        }
    }

    protected abstract String getItemId();

    protected abstract String getItemTitle();

    protected abstract boolean shareItem();

    protected abstract boolean saveItem();

    public void toggleDeleteAndSave() {

        if (m_menu != null) {
            MenuItem deleteItem = m_menu.findItem(R.id.action_delete);
            MenuItem saveItem = m_menu.findItem(R.id.action_save);
            // Decides by delete's current visibility, so each call flips both items to the
            // opposite state.
            if (deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                saveItem.setVisible(true);
            } else {
                deleteItem.setVisible(true);
                saveItem.setVisible(false);
            }
        }
    }


    protected boolean deleteItem() {

        DialogTwoOptions dialog = new DialogTwoOptions(this, getItemTitle(),
                getString(R.string.detailsDialogDelete),
                getString(R.string.detailsDialogCancel));
        dialog.setDialogListener(new DialogBase.CustomDialogListener() {
            @Override
            public void itemClicked(int a_position_clicked) {
                // Position 0 is the delete option, the first label passed to the dialog; any other
                // position just dismisses.
                if (a_position_clicked == 0) {
                    // Delete item from database.
                    try {
                        ProductHistory.removeItem(getItemId());
                    } catch (Exception e) {
                        FlowLog.e(getClass().getSimpleName(), "Unable to delete item " + getItemId(), e);
                    }

                    // Runs after the removal attempt, switching the menu back to save and showing
                    // a toast.
                    toggleDeleteAndSave();
                    Toast.makeText(DetailsActivity.this, getString(R.string.toast_delete), Toast.LENGTH_SHORT)
                            .show();

                }
            }
        });
        dialog.show();
        // Returns once the dialog is shown; the deletion itself happens later in the listener.
        return true;
    }

}
