/*
 * Test screen with three buttons that act on the traffic record database. Export and import first
 * show a confirmation dialog that names the app's external files directory and warns that the
 * target file is overwritten. After confirmation they copy record.db through TrafficRecordProvider
 * and show a completion dialog. Import also calls reopen on the running provider after the copy.
 * Optimize starts TrafficRecordOptimizeOperator with no confirmation.
 */
package jp.prirevia.umobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import jp.prirevia.umobile.traffic.TrafficRecordOptimizeOperator;
import jp.prirevia.umobile.traffic.TrafficRecordProvider;
import jp.prirevia.umobile.traffic.TrafficRecorder;

public class TestFragment extends BaseFragment {
    
    TextView textView;
    TrafficRecorder recorder;

    public TestFragment() {
    }
    
    public static Fragment newInstance() {
        BaseFragment fragment = new TestFragment();
        fragment.initializeArguments(R.layout.fragment_test, R.string.title_test, false);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        // Each listener only delegates to one method; the same local is reused for all three
        // button lookups.
        Button b = (Button)v.findViewById(R.id.exportButton);
        b.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                confirmExportRecord();
            }
        });
        
        b = (Button)v.findViewById(R.id.importButton);
        b.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                confirmImportRecord();
            }
        });
        
        b = (Button)v.findViewById(R.id.optimizeButton);
        b.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                optimizeRecord();
            }
        });
        
        return v;
    }
    
    void confirmExportRecord() {
        Activity a = getActivity();
        // getExternalFilesDir(null) gives the app's external files directory; here its path only
        // fills in the dialog message.
        File targetDir = a.getExternalFilesDir(null);
        String targetPath = targetDir.getAbsolutePath();
        // The copy happens only when the positive button is pressed; cancel dismisses the dialog
        // with no action.
        new AlertDialog.Builder(a)
            .setTitle("DBのエクスポート")
            .setMessage("record.dbを"+targetPath+"にコピーします。よろしいですか？\n\n※注意！元のファイルは上書きされます")
            .setPositiveButton("実行", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exportRecord();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
    
    void exportRecord() {
        Activity a = getActivity();
        // Called from the dialog's click handler on the UI thread; the completion dialog is shown
        // once this call returns.
        TrafficRecordProvider.exportDatabaseFile(a);
        new AlertDialog.Builder(getActivity())
        .setTitle("DBのエクスポート")
        .setMessage("コピーが完了しました")
        .setPositiveButton(android.R.string.ok, null)
        .show();
    }
    
    void confirmImportRecord() {
        Activity a = getActivity();
        File targetDir = a.getExternalFilesDir(null);
        String targetPath = targetDir.getAbsolutePath();
        new AlertDialog.Builder(getActivity())
            .setTitle("DBのインポート")
            .setMessage(targetPath+"のrecord.dbをコピーします。よろしいですか？\n\n※注意！元のファイルは上書きされます")
            .setPositiveButton("実行", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importRecord();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
    
    void importRecord() {
        Activity a = getActivity();
        TrafficRecordProvider.importDatabaseFile(a);
        ContentResolver resolver = a.getContentResolver();
        // The provider is reached through its authority string and cast to its own class.
        // getLocalContentProvider returns the object only when the provider runs in this process,
        // and the cast depends on that.
        ContentProviderClient client = resolver.acquireContentProviderClient("jp.prirevia.umobile.traffic.TrafficRecordProvider");
        TrafficRecordProvider provider = (TrafficRecordProvider)client.getLocalContentProvider();
        // Called after the file copy, so the provider reopens over the imported file.
        provider.reopen();
        // Releases the client acquired above once reopen is done.
        client.release();
        new AlertDialog.Builder(a)
        .setTitle("DBのインポート")
        .setMessage("コピーが完了しました")
        .setPositiveButton(android.R.string.ok, null)
        .show();
    }
    
    void optimizeRecord() {
        Activity a = getActivity();
        TrafficRecordOptimizeOperator operator = new TrafficRecordOptimizeOperator(a);
        // Passes true where TrafficRecordOptimizeActivity passes false, and sets no finish
        // listener, so this screen stays open afterwards.
        operator.start(true);
    }
}
