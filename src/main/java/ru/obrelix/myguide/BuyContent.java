package ru.obrelix.myguide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.obrelix.myguide.util.IabHelper;
import ru.obrelix.myguide.util.IabResult;
import ru.obrelix.myguide.util.Inventory;
import ru.obrelix.myguide.util.Purchase;

public class BuyContent extends Activity {
	
	private boolean m_content_spb_full = false;

    // Debug tag, for logging
    static final String TAG = "MyGuide";

    // SKU for the full SPb content
    public static final String SKU_CONTENT_SPB_FULL = "content_spb_full";

    // (arbitrary) request code for the purchase flow
    static final int RC_CONTENT_SPB_FULL = 100078;
    
    // The helper object
    IabHelper mHelper;
	
    @Override
    public void onCreate( android.os.Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_content);
        
        // Установить шрифт на кнопки
        Button btn_details	= (Button) findViewById(R.id.buttonDetails);
        Button btn_buy		= (Button) findViewById(R.id.buttonBuy);
        
        Typeface typeface	= Typeface.createFromAsset(getAssets(), "fonts/Intro Cond Black Free.otf"); 
        btn_details.setTypeface(typeface);
        btn_buy.setTypeface(typeface);
        
        // Ждем ответ от маркета...
        setWaitScreen(true);

        // Создаем объект для работы с маркетом...
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        
        // Начинаем настройку процесса покупки
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // Неудачная настройка
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Настройка завершена. Узнаем список покупок, уже сделанных клиентом
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }
    
    // Пользователь нажал на кнопку 'Купить SPb'
    public void onBuy_spb( View view ) {
        // Стартуем процесс покупки SKU_CONTENT_SPB_FULL через маркет
    	setWaitScreen(true);
        String payload = "";
        mHelper.launchPurchaseFlow(this, SKU_CONTENT_SPB_FULL, RC_CONTENT_SPB_FULL, mPurchaseFinishedListener, payload);
    }
    
    // Листенер покупок контента
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Проверить, не уничтожил ли пользователь окружение... 
            if (mHelper == null) return;

            // Списко покупок получен
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Проверка на полную версию контента Спб
            Purchase spb_fullPurchase = inventory.getPurchase(SKU_CONTENT_SPB_FULL);
            m_content_spb_full = (spb_fullPurchase != null && verifyDeveloperPayload(spb_fullPurchase));
           
            TextView text_cost = (TextView) findViewById(R.id.textViewCostValue);
            if (m_content_spb_full) {
            	text_cost.setVisibility(View.GONE);
            } else {
            	if (inventory.getSkuDetails(SKU_CONTENT_SPB_FULL) != null) {
	            	String market_price = inventory.getSkuDetails(SKU_CONTENT_SPB_FULL).getPrice();
	            	text_cost.setText(market_price);
            	}
            	text_cost.setVisibility(View.VISIBLE);
            }
            setOwnedSpb(m_content_spb_full);
            
            // Все получено, можно включать остальной UI и т.д.
            setWaitScreen(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Обработчик эвента по завершению процесса покупки
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
    		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Проверить, не уничтожил ли пользователь окружение...
            if (mHelper == null) return;

            // Проверяем на ошибки в ходе процесса покупки
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
            	return;
            }
            if (!verifyDeveloperPayload(purchase)) {            	
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
            	return;
            }

            Log.d(TAG, "Purchase successful.");
            
            if (purchase.getSku().equals(SKU_CONTENT_SPB_FULL)) {
            	// Пользователь купил полную версию гида
            	Log.d(TAG, "Purchase is SPb. Congratulating user.");
            	alertMsg( R.string.txt_thank_you );
            	m_content_spb_full = true;
            	setOwnedSpb(true);
            	
            	// Включить UI после покупки
                setWaitScreen(false);
            }
        }
    };

    // Передаем результат в IabHelper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    boolean verifyDeveloperPayload( Purchase purchase ) {
        String payload = purchase.getDeveloperPayload();

        // payload пока не проверяется
        return true;
    }
    
    // Пользователь нажал на кнопку 'SPb - Подробнее'
    public void onDetails_spb(View view) {
    	Intent myIntent = new Intent(view.getContext(), ContentDetailsActivity.class);
    	 startActivityForResult(myIntent, 0);
    }
    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    // updates UI to reflect model
    private void setOwnedSpb(boolean owned) {
    	TextView textView = (TextView)findViewById( R.id.textViewCost );
    	if (owned) {
    		// Контент куплен!
    		textView.setText( R.string.txt_already_owned );
    		findViewById( R.id.buttonBuy ).setVisibility(View.GONE);
    	} else {
    		// Контент недоступен
    		textView.setText( R.string.txt_cost );
    		findViewById( R.id.buttonBuy ).setVisibility(View.VISIBLE);
    	}
    	
        MyGuideApplication myGuide = (MyGuideApplication)getApplicationContext();
        myGuide.updateSharedPreferencesSpbBuyed(owned);
        
        setResult( (owned ? Activity.RESULT_OK : Activity.RESULT_CANCELED) );
    }
    
    void setWaitScreen(boolean set) {
        findViewById(R.id.form_wait).setVisibility(set ? View.VISIBLE : View.GONE);
        findViewById(R.id.form_main).setVisibility(set ? View.GONE : View.VISIBLE);
    }
    
    // Покажем ошибку
    void complain(String message) {
        Log.e(TAG, "**** MyGuide Error: " + message);
        alert("Error: " + message);
    }

    // Покажем сообщение об ошибке, по закрытию окно завершается
    void alert(String message) {
    	CustomDialog.Builder alert = new CustomDialog.Builder(this);
        alert.setMessage(message);
        alert.setNeutralButton( R.string.msg_box_close, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
            	finish();
        	}
        });

        alert.create().show();
    }
    
	// генерим диалог-сообщение с одной кнопкой "Закрыть"
	private void alertMsg( int txtRes ) {
		CustomDialog.Builder bld = new CustomDialog.Builder(BuyContent.this);
		bld.setMessage( txtRes );
		bld.setNeutralButton( R.string.close, null );
		bld.create().show();
	}

}
