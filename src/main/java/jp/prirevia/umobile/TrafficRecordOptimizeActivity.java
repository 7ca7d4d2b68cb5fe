/*
 * Screen that starts TrafficRecordOptimizeOperator as soon as it is created and finishes itself
 * when the operator reports completion. Back presses are swallowed while it runs; other keys get
 * default handling.
 */
package jp.prirevia.umobile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import jp.prirevia.umobile.traffic.TrafficRecordOptimizeOperator;

public class TrafficRecordOptimizeActivity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TrafficRecordOptimizeOperator operator = new TrafficRecordOptimizeOperator(this);
        operator.setOnFinishListener(new TrafficRecordOptimizeOperator.OnFinishListener() {
            
            @Override
            public void onFinish() {
                TrafficRecordOptimizeActivity.this.finish();
            }
        });
        operator.start(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Consuming back leaves the operator's onFinish as the only path to finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            processed = true;
        }else{
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }
    
}
