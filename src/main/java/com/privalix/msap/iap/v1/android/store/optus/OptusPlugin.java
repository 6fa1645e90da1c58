/*
 * Store plugin for the single payment method "payment_method.optus". It supplies payment options,
 * converts its options, action and result objects to and from JSON by a "class" field, and
 * completes payment actions. handleActionInBackend first tries a saved token against the action's
 * direct payment URL over the ServerChannel, and escalates when that does not succeed.
 * handleActionInFrontend starts OptusBrowserActivity with the purchase details and the service
 * component. The only state shared between calls is the "token" entry in a private
 * SharedPreferences file.
 */
package com.privalix.msap.iap.v1.android.store.optus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.privalix.msap.iap.v1.android.common.LogicException;
import com.privalix.msap.iap.v1.android.common.ServerChannel;
import com.privalix.msap.iap.v1.android.store.Action;
import com.privalix.msap.iap.v1.android.store.ActionOutcome;
import com.privalix.msap.iap.v1.android.store.ActionPlugin;
import com.privalix.msap.iap.v1.android.store.ClientPlugin;
import com.privalix.msap.iap.v1.android.store.Configuration;
import com.privalix.msap.iap.v1.android.store.PaymentOptions;
import com.privalix.msap.iap.v1.android.store.Purchase;
import com.privalix.msap.iap.v1.android.store.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class OptusPlugin implements ActionPlugin, ClientPlugin {
    private static final String PAYMENT_METHOD = "payment_method.optus";

    private static final String PAYMENT_OPTIONS_CLASS = "client.payment_options.optus";

    private static final String PAYMENT_ACTION_CLASS = "client.action.optus.payment";

    private static final String PAYMENT_RESULT_CLASS = "client.result.optus.payment";

    private static final String TAG = OptusPlugin.class.getSimpleName();

    /**
     * Built once in the constructor from the configuration and reused for every backend PATCH.
     */
    private ServerChannel channel;

    /**
     * Handed to the browser activity wrapped in a ComponentName.
     */
    private Class serviceClass;

    private Context context;

    public OptusPlugin(Configuration configuration) {
        this.context = configuration.getContext();
        this.serviceClass = configuration.getServiceClass();
        this.channel = new ServerChannel(configuration);
    }

    @Override
    public PaymentOptions getPaymentOptions(String paymentMethod) {
        // Only the one method is served. Any other name throws IllegalArgumentException, the same
        // names for which isPaymentMethodSupported returns false.
        if (!PAYMENT_METHOD.equals(paymentMethod)) {
            throw new IllegalArgumentException();
        }

        return new OptusPaymentOptions();
    }

    @Override
    public void handleActionInBackend(User user, Purchase purchase, String purchaseId, Action action, ActionOutcome outcome) {
        // Without a saved token nothing is sent, and the outcome is escalated straight away.
        SharedPreferences prefs = context.getSharedPreferences("com.privalix.msap.iap.v1.android.optus.preference", Context.MODE_PRIVATE);
        if (prefs.contains("token")) {
            try {
                // The cast assumes the action is an OptusPaymentAction. Any other type throws
                // ClassCastException, which the catch below turns into dropping the token and
                // escalating.
                OptusPaymentAction paymentAction = (OptusPaymentAction) action;
                String url = paymentAction.getDirectPaymentUrl();
                String body = new JSONObject().put("class", "client.optus.payment.token_update").put("token", prefs.getString("token", "")).toString();
                String responseStr = channel.patchRestResource(url, body);
                JSONTokener tokener = new JSONTokener(responseStr);
                JSONObject responseObj = (JSONObject) tokener.nextValue();
                String clazz = responseObj.getString("class");
                int status = responseObj.getInt("status");
                // Only a reply whose class is client.optus.payment with status 1 marks the outcome
                // handled and returns. Any other reply, for example status 0, falls through to
                // delete the token and escalate.
                if (clazz.equals("client.optus.payment") && status == 1) {
                    outcome.setHandled(new OptusPaymentResult());
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("token");
                editor.commit();
            } catch (Exception e) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("token");
                editor.commit();
            }
        }
        outcome.setEscalated();
    }

    @Override
    public void handleActionInFrontend(User user, Purchase purchase, String purchaseId, Action action) {
        // Passes user, purchase, reference id, action and service component to the browser
        // activity as extras, which needs those objects to be Parcelable or Serializable.
        Intent intent = new Intent();
        intent.setClass(context, OptusBrowserActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("purchase", purchase);
        intent.putExtra("reference", purchaseId);
        intent.putExtra("action", action);
        intent.putExtra("service", new ComponentName(context, this.serviceClass));
        context.startActivity(intent);
    }

    @Override
    public boolean isActionSupported(Action action) {
        return action instanceof OptusPaymentAction;
    }

    @Override
    public boolean isDataSerializable(Object object) {
        return object instanceof OptusPaymentOptions || object instanceof OptusPaymentResult;
    }

    @Override
    public boolean isDataUnserializable(String clazz) {
        // Matches exactly the two class names that unserialize can build.
        return PAYMENT_OPTIONS_CLASS.equals(clazz) || PAYMENT_ACTION_CLASS.equals(clazz);
    }

    @Override
    public boolean isPaymentMethodSupported(String paymentMethod) {
        return PAYMENT_METHOD.equals(paymentMethod);
    }

    @Override
    public JSONObject serialize(Object object) throws JSONException {
        JSONObject data = new JSONObject();
        // Options and results carry no fields, so the JSON holds only the class marker. Any other
        // object throws LogicException.
        if (object instanceof OptusPaymentOptions) {
            data.put("class", PAYMENT_OPTIONS_CLASS);
        } else if (object instanceof OptusPaymentResult) {
            data.put("class", PAYMENT_RESULT_CLASS);
        } else {
            throw new LogicException("optus plugin cannot serialize the given input");
        }

        return data;
    }

    @Override
    public Object unserialize(JSONObject object) throws JSONException {
        String clazz = object.getString("class");
        if (clazz.equals(PAYMENT_OPTIONS_CLASS)) {
            return new OptusPaymentOptions();
        } else if (clazz.equals(PAYMENT_ACTION_CLASS)) {
            // An action needs id, direct_payment_url and website_payment_url, and a missing one
            // makes getString throw JSONException.
            String id = object.getString("id");
            String directPaymentUrl = object.getString("direct_payment_url");
            String websitePaymentUrl = object.getString("website_payment_url");
            return new OptusPaymentAction(id, directPaymentUrl, websitePaymentUrl);
        }

        // An unknown class name ends in LogicException, the same names for which
        // isDataUnserializable returns false.
        throw new LogicException();
    }
}
