/*
 * Screen for picking and downloading new excursions. It shows the manager's new-excursion list,
 * queues an item when its row button is pressed, and registers itself as the manager's
 * IDownloadUpdate delegate. Callbacks are forwarded through a Handler created in onCreate on the
 * UI thread, so list refreshes and dialogs run there whatever thread reports them. Completion
 * dialogs and error toasts are shown only while the activity is resumed; an outcome that arrives
 * while paused is kept in m_downloadLastStatus and shown by onResume.
 */
package ru.obrelix.myguide;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class ExcursionsDownloadSelActivity extends ListActivity implements IDownloadUpdate {
    private ExcursionDownloadArrayAdapter m_adapter;
    /**
     * Message codes for m_handler, also used as the pending status kept while paused.
     */
    final int STATUS_NO_CHANGES = 0;
    final int STATUS_ALL_DOWNLOADS_COMPLETE = 1;
    final int STATUS_UPDATE_PERCENTS = 2;
    final int STATUS_ERROR = 3;
    private Handler m_handler = null;

    /**
     * True between onResume and onPause; it decides whether an outcome can be shown now or must
     * wait.
     */
    private boolean m_showAlertDialog = false;
    /**
     * Holds at most one pending outcome, and a later completion or error overwrites an earlier
     * one. Progress updates are never stored here.
     */
    private int m_downloadLastStatus = STATUS_NO_CHANGES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.excursions_download);

        MyGuideApplication myGuide = (MyGuideApplication)this.getApplicationContext();
        ExcursionsManager excManager = myGuide.getExcursionManager();
        List<ExcursionsManager.ExcursionListItem> items = excManager.getNewExcursions();

        m_adapter = new ExcursionDownloadArrayAdapter(this,items);
        setListAdapter(m_adapter);

        // Add divider to list to make it  look RIGHT
        ListView listExc = getListView();
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.exc_list_divider));
        listExc.setDivider(divider);
        listExc.setDividerHeight(3);

        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case STATUS_ALL_DOWNLOADS_COMPLETE: {
                        // While paused, the outcome is only stored; onResume shows it.
                        if (m_showAlertDialog)
                            allDownloadsComplete();
                        else
                            m_downloadLastStatus = STATUS_ALL_DOWNLOADS_COMPLETE;
                    }
                    break;
                    case STATUS_UPDATE_PERCENTS: {
                        m_adapter.notifyDataSetChanged();
                    }
                    break;
                    case STATUS_ERROR: {
                        // The list is refreshed first so rows show the manager's current item
                        // state even when the toast is deferred.
                        m_adapter.notifyDataSetChanged();
                        if (m_showAlertDialog)
                            downLoadError();
                        else
                            m_downloadLastStatus = STATUS_ERROR;
                    }
                    break;
                }
            }
        };
        // Set once the handler exists, since a running download may report at any time.
        excManager.setDelegate(this);
    }

    public void onPause() {
        super.onPause();
        m_showAlertDialog = false;
    }

    public void onResume () {
        super.onResume();

        m_showAlertDialog = true;

        // Shows any outcome that came in while paused, then clears it so it is shown only once.
        switch (m_downloadLastStatus) {
            case STATUS_ALL_DOWNLOADS_COMPLETE: {
                allDownloadsComplete();
                break;}
            case STATUS_ERROR:
                downLoadError();
                break;
            default:
                break;
        }

        m_downloadLastStatus = STATUS_NO_CHANGES;
    }

    /**
     * Row button handler; the tag set by the adapter holds the item. The getDownloading check
     * stops a second tap from queueing the same item twice.
     */
    public void onDownloadExcursion(View view) {
        ExcursionsManager.ExcursionListItem item = (ExcursionsManager.ExcursionListItem)view.getTag();
        if (!item.getDownloading()) {
            MyGuideApplication myGuide = (MyGuideApplication) this.getApplicationContext();
            ExcursionsManager excManager = myGuide.getExcursionManager();
            excManager.addToDownload(item);
            item.setDownloading(true);
        }
        // Refreshes so the row swaps its button for the progress bar.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onAllDownloadsComplete() {
        // Each IDownloadUpdate callback only posts a message; all UI work happens in
        // handleMessage.
        m_handler.sendEmptyMessage(STATUS_ALL_DOWNLOADS_COMPLETE);
    }

    @Override
    public void onDownloadError() {
        m_handler.sendEmptyMessage(STATUS_ERROR);
    }

    @Override
    public void onUpdatePercent() {

        m_handler.sendEmptyMessage(STATUS_UPDATE_PERCENTS);
    }

    private void allDownloadsComplete() {
        // Non-cancelable dialog; closing it returns RESULT_OK to the caller and finishes this
        // screen.
        CustomDialog.Builder alertDialog = new CustomDialog.Builder(this);
        alertDialog.setMessage(R.string.download_exc_complete_message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });

        alertDialog.create().show();
    }

    private void downLoadError()
    {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;

        // A long toast built with the application context reports the failure without blocking the
        // list.
        Toast toast = Toast.makeText(context, R.string.download_exc_error, duration);
        toast.show();
    }
}
