/*
 * Receives the diagnosis reply requested by the drawer's feedback item and passes its warning and
 * ciphertext to the drawer adapter's sendFeedbackEmail. Each outcome ends in exactly one call to
 * sendFeedbackEmail. A transport failure also makes that call, with both values null.
 */
package today.wootalk.mobile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import today.wootalk.models.ApiModels;

class DiagnosisCallback implements Callback<ApiModels.DiagnosisResponse> {

    final DrawerItemClickListener owner;

    DiagnosisCallback(DrawerItemClickListener in) {
        owner = in;
    }

    @Override
    public void onResponse(Call<ApiModels.DiagnosisResponse> call,
                           Response<ApiModels.DiagnosisResponse> response) {
        // An HTTP error status, like a transport failure, reports nulls.
        if (response.isSuccessful()) {
            owner.adapter.sendFeedbackEmail(response.body().warning,
                    response.body().ciphertext);
        } else {
            onFailure(call, new HttpException(response));
        }

    }

    @Override
    public void onFailure(Call<ApiModels.DiagnosisResponse> call, Throwable t) {
        owner.adapter.sendFeedbackEmail(null, null);
    }
}
