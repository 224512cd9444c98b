/*
 * Tracks Google Play purchases by a caller-chosen custom id, saves them to a history file in the
 * app's files directory, and hands finished or rejected ones to native code. payPurchase records
 * an entry with status -1 and asks the billing service to buy it. The observer callbacks set the
 * status to 1 for purchased or 0 for rejected, then queue the entry in the notify list, which
 * update drains into nativeOnPurchaseDone on each frame while started. Entries stay in the store
 * and the file until finishPurchase removes them, so after a restart startPurchase can re-queue
 * any still at -1. When both locks are held, the store lock is always taken first.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class GPPurchase
{
    /**
     * Kept under Activity.getFilesDir(); load and save each read or write the whole table at once.
     */
    private final String HISTORY_FILE_NAME  = "gphistory.dat";
    // 主Activity
    private Activity mMainActivity          = null;
    // 校验Google Play Store的支付结果
    private BillingService mBillingService  = null;
    // 接收Google Play Store的支付结果
    private PurchaseObserver mPurchaseObserver = null;    
    // 通知第三方
    private NotifyServer mNotifyServer      = null;
    
    // 支付中的所有信息
    private Hashtable<String, PayInfo> mPaymentStore = null;
    // 需要通知Native的支付信息，已完成的或被拒绝的
    private Hashtable<String, PayInfo> mNotifyList   = null;
    
    // 是否支持应用内支付
    private boolean mSupportIAP     = false;
    // 是否支持应用内订阅
    private boolean mSupportSUBS    = false;
    // 是否启用中
    private boolean mStarted        = false;
    
    // 支付物品信息
    private static class PayInfo
    {
        /**
         * -1 means no result yet, 1 purchased and 0 rejected; these are the values handed to
         * native code.
         */
        public int mStatus          = -1;
        public String mProductId    = "";
        public String mProductType  = "";
        public String mCustomId     = "";
        public String mUserData     = "";
        public String mTradeNo      = "";
        /**
         * Kept only in memory: load does not read it, so every reloaded entry starts as not
         * notified.
         */
        public boolean mNotified    = false;
    };
    
    // 构造函数
    public GPPurchase(Activity mainActivity)
    {
        mSupportIAP     = false;
        mSupportSUBS    = false;
        mStarted        = false;
        
        mMainActivity   = mainActivity;
        
        // Both tables must exist before load runs, because load fills the store directly.
        mPaymentStore   = new Hashtable<String, PayInfo>();
        mNotifyList     = new Hashtable<String, PayInfo>();
        
        // 加载支付历史信息
        load();
        
        mBillingService = new BillingService();
        mBillingService.setContext(mMainActivity);

        mNotifyServer   = new NotifyServer(mMainActivity);
        
        // The callbacks look up entries by the request's developer payload, while the store is
        // keyed by custom id; payPurchase passes the custom id as the third argument of
        // requestPurchase.
        mPurchaseObserver = new PurchaseObserver(mMainActivity)
        {
            @Override
            public void onBillingSupported(boolean supported, String type)
            {
                // A null type is handled as the in-app case.
                if (null == type || type.equals("inapp"))
                {   // 应用内支付支持状态
                    mSupportIAP = supported;
                }
                else if (type.equals("subs"))
                {   // 应用内订阅支持状态
                    mSupportSUBS = supported;
                }
            }
            
            @Override
            public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
                    String productId, String tradeNo, long purchaseTime,
                    String developerPayload)
            {
                synchronized (mPaymentStore)
                {
                    PayInfo pi = mPaymentStore.get(developerPayload);
                    if (null != pi)
                    {   // 状态有变了
                        if (!pi.mNotified && (Consts.PurchaseState.PURCHASED == purchaseState) == (1 == pi.mStatus))
                            pi.mNotified = false;
                        if (pi.mNotified) return;   // 已通知过，退出
    
                        if (Consts.PurchaseState.PURCHASED == purchaseState)
                        {
                            pi.mStatus = 1;
                        }
                        else
                        {   // 被拒绝了
                            pi.mStatus = 0;
                        }
                        // The trade number is stored even for rejections. The entry is saved to
                        // the file before it is queued, so the result is already on disk if the
                        // process dies before update runs.
                        pi.mTradeNo = tradeNo;
                        
                        // 保存本地支付历史
                        save();
                        
                        synchronized (mNotifyList)
                        {
                            mNotifyList.put(pi.mCustomId, pi);
                        }
                    }
                }
            }

            @Override
            public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                    Consts.ResponseCode responseCode)
            {
                synchronized (mPaymentStore)
                {
                    PayInfo pi = mPaymentStore.get(request.mDeveloperPayload);
                    if (null != pi)
                    {   // 订单请求有问题，直接拒绝掉
                        // Only a non-OK response gets here; an OK response leaves the entry at -1
                        // to wait for onPurchaseStateChange. Unlike that callback, this one does
                        // not save, so the 0 status lives only in memory until the next save.
                        if (!pi.mNotified && Consts.ResponseCode.RESULT_OK != responseCode)
                        {   // 请求有问题
                            pi.mStatus = 0;
                            
                            synchronized (mNotifyList)
                            {
                                mNotifyList.put(pi.mCustomId, pi);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRestoreTransactionsResponse(
                    BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
            {

            }
            
            @Override
            public void onSignedDataReceive(String signedData, String signature)
            {
                // Signed purchase data goes straight to the notify server and never touches the
                // payment store.
                mNotifyServer.insertData(signedData, signature);
            }
        };
        
        mBillingService.register(mPurchaseObserver);

        // 检查失败时先视为支持，startPurchase时会再检查一次
        if (!mBillingService.checkBillingSupported("inapp"))
        {
            mSupportIAP = true;
        }
        if (!mBillingService.checkBillingSupported("subs"))
        {
            mSupportSUBS = true;
        }
    }
    
    // 销毁
    public void free()
    {
        // After this the observer no longer receives billing results; the history file is written
        // once more below.
        mBillingService.unregister(mPurchaseObserver);
        mBillingService.unbind();
        mNotifyServer.close();
        
        // 退出时再保存一次本地支付历史
        save();
    }
    
    // 每帧更新
    public void update()
    {
        // Results queued while stopped are kept and are delivered on the first update after
        // startPurchase.
        if (!mStarted) return;
        // 需要通知Native的支付信息，已完成的或被拒绝的
        synchronized (mNotifyList)
        {
            Enumeration<PayInfo> it = mNotifyList.elements();
            if (null != it)
            {
                while (it.hasMoreElements())
                {
                    PayInfo pi = it.nextElement();
                    // Native code is called while the notify-list lock is held, so any callback
                    // that queues a result waits until this loop finishes.
                    nativeOnPurchaseDone(pi.mStatus, pi.mProductId, pi.mProductType, pi.mCustomId, pi.mUserData, pi.mTradeNo);
                }
            }
            // Clearing only empties the queue; the entries stay in the store, with their status,
            // until finishPurchase.
            mNotifyList.clear();
        }
    }
    
    // 开启支付系统，传入通知的服务器的地址
    public void startPurchase(String notifyURL)
    {
        mStarted = true;
        // 同步检查Google Play Store是否支持           
        if (!mBillingService.checkBillingSupported("inapp"))
        {
            mSupportIAP = false;
        }
        if (!mBillingService.checkBillingSupported("subs"))
        {
            mSupportSUBS = false;
        }
        mNotifyServer.setNotifyURL(notifyURL);
        // 检查支付历史，状态未定的重新加入通知列表
        synchronized (mPaymentStore)
        {
            Enumeration<PayInfo> it = mPaymentStore.elements();
            if (null != it)
            {
                while (it.hasMoreElements())
                {
                    PayInfo pi = it.nextElement();
                    // Entries still at -1, such as ones whose result never arrived before the app
                    // closed, are queued so native code receives them with status -1.
                    if (-1 == pi.mStatus)
                    {
                        synchronized (mNotifyList)
                        {
                            mNotifyList.put(pi.mCustomId, pi);
                        }
                    }
                }
            }
        }
    }
    
    // 购买
    public void payPurchase(String productId, String productType, String customId, String userData)
    {
        // Only an empty type becomes in-app. A null type matches neither branch below, so that
        // purchase is rejected.
        if ("".equals(productType)) productType = "inapp";

        PayInfo pi      = new PayInfo();
        pi.mProductId   = productId;
        pi.mProductType = productType;
        pi.mCustomId    = customId;
        pi.mUserData    = userData;

        synchronized (mPaymentStore)
        {
            // A repeated custom id overwrites the earlier entry. Because the entry is saved before
            // the request, it survives a restart even if no result ever comes back.
            mPaymentStore.put(customId, pi);

            // 保存本地支付历史
            save();
        }

        // 用Google Play Store支付
        productId = mMainActivity.getClass().getPackage().getName()
                + "." + productId;

        // The request uses the activity's package name, a dot and the given id (package a.b with
        // id gem becomes a.b.gem), while the stored entry keeps the bare id.
        if ((mSupportIAP && "inapp".equals(productType))
                || (mSupportSUBS && "subs"
                        .equals(productType)))
        {
            if (!mBillingService.requestPurchase(productId, productType, customId))
            {   // 支付请求，直接拒绝了
                synchronized (mNotifyList)
                {
                    // Rejections decided here are queued but not saved, so the file still shows -1
                    // for this entry.
                    pi.mStatus = 0; // 被拒绝
                    mNotifyList.put(pi.mCustomId, pi);
                }
            }
        }
        else
        {   // 发现不支持当前支付方式
            synchronized (mNotifyList)
            {
                pi.mStatus = 0; // 被拒绝
                mNotifyList.put(pi.mCustomId, pi);
            }
        }
    }
    
    // 给第三方发货之后调用
    public void finishPurchase(String customId)
    {
        synchronized (mPaymentStore)
        {
            // Removing an unknown id changes nothing in the table but still rewrites the file.
            mPaymentStore.remove(customId);
            
            save();
        }
    }
    
    // 停止支付系统
    public void stopPurchase()
    {
        // This only pauses delivery in update; billing callbacks keep adding to the notify list.
        mStarted = false;
    }
    
    private void load()
    {
        try
        {
            // A missing or unreadable file is caught below, and the store keeps whatever records
            // were read before the failure.
            DataInputStream in = new DataInputStream(new FileInputStream(new File(mMainActivity.getFilesDir(), HISTORY_FILE_NAME)));
            // 加载商品数量
            int count = in.readInt();
            for (int i = 0; i < count; ++i)
            {
                PayInfo pi  = new PayInfo();
                pi.mStatus  = in.readInt();
                
                pi.mProductId   = in.readUTF();
                pi.mProductType = in.readUTF();
                pi.mCustomId    = in.readUTF();
                pi.mUserData    = in.readUTF();
                pi.mTradeNo     = in.readUTF();
                
                // A later record with the same custom id replaces an earlier one.
                mPaymentStore.put(pi.mCustomId, pi);
            }
            
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void save()
    {
        try
        {
            // The file is cut to empty and written again in full on every call. Fields go in the
            // order load reads them: a count, then for each entry its status and five UTF strings.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(mMainActivity.getFilesDir(), HISTORY_FILE_NAME)));
            // The lock is reentrant when the caller already holds it, and it keeps the count and
            // the entries consistent while they are written.
            synchronized (mPaymentStore)
            {
                // 保存商品数量
                out.writeInt(mPaymentStore.size());
                Enumeration<PayInfo> it = mPaymentStore.elements();
                if (null != it)
                {
                    while (it.hasMoreElements())
                    {
                        PayInfo pi = it.nextElement();
                        
                        out.writeInt(pi.mStatus);
                        
                        out.writeUTF(pi.mProductId);
                        out.writeUTF(pi.mProductType);
                        out.writeUTF(pi.mCustomId);
                        out.writeUTF(pi.mUserData);
                        out.writeUTF(pi.mTradeNo);
                    }
                }
            }
            
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static native void nativeOnPurchaseDone(int status, String productId, 
            String productType, String customId, String userData, String tradeNo);
}
