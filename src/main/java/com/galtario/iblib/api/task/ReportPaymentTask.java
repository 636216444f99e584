/*
 * Sends a payment receipt to the server in the background and afterwards hands the raw reply to an
 * optional listener. The reply is not checked for success here and is not passed to
 * Api.updateFromResponse, so the listener alone must handle a failed or null reply.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Receipt;
import com.galtario.iblib.api.response.ReportPaymentResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class ReportPaymentTask extends AsyncExecutor {
    ReportPaymentResponse response;
    Receipt receipt;

    ReportPaymentListener listener;

    public ReportPaymentTask(Receipt receipt, ReportPaymentListener listener) {
        super();

        this.receipt = receipt;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        OAuth.validateTokenOrRefresh();

        response = Application.api().reportPayment(receipt);
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (listener != null){
            listener.onComplete(response);
        }
    }

    public interface ReportPaymentListener {
        void onComplete(ReportPaymentResponse response);
    }
}
