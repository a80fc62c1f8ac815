/*
 * Completes a report submission for ReportActivity. Every outcome clears the activity's sending
 * flag and dismisses its progress dialog. Only an HTTP success whose body says isSuccess shows the
 * success toast, sets RESULT_OK and closes the activity. A rejected body, an HTTP error or a
 * network failure shows the failure toast and leaves the activity open.
 */
package today.wootalk.mobile;

import android.app.Activity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import today.wootalk.common.AppHelper;
import today.wootalk.models.ApiModels;

class ReportCallback implements Callback<ApiModels.ReportResponse> {

    final ReportActivity activity;

    ReportCallback(ReportActivity in) {
        super();
        activity = in;
    }

    @Override
    public void onResponse(Call<ApiModels.ReportResponse> call,
                           Response<ApiModels.ReportResponse> response) {
        if (response.isSuccessful()) {
            // sending is reset before either branch runs.
            activity.sending = false;
            if (!response.body().isSuccess) {
                activity.progressDialog.dismiss();

                AppHelper.showToast(activity,
                        activity.getString(R.string.report_send_failed));
            } else {
                activity.progressDialog.dismiss();
                AppHelper.showToast(activity,
                        activity.getString(R.string.report_send_success));
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<ApiModels.ReportResponse> call, Throwable t) {
        // A network failure or an HTTP error status is treated like a rejected report.
        activity.sending = false;
        activity.progressDialog.dismiss();
        AppHelper.showToast(activity,
                activity.getString(R.string.report_send_failed));
    }
}
