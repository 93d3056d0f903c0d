/*
 * Holds one API call as a method name plus a parameter map, and turns it into a URL query string
 * with shared locale, country and region fields that are set after construction. Callers must set
 * locale and iso code before getQuery; region and id are optional. Equality and hash both come
 * from the built Uri without the id, so requests for the same call and arguments match even when
 * their ids differ. Subclasses supply parseResponse, and deliverResponse hands the parsed value to
 * the listener if there is one.
 */
package ru.lanneria.radio.network.requests;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<TResponse> {

    private final String methodName;
    private final Map<String, String> params;

    private String locale;
    private String isoCode;
    private String regionId;
    private Integer id;

    public final ResponseListener<TResponse> responseListener;
    public final boolean processInBackground;

    /**
     * Package-private, so only classes in this package can create requests; params and listener
     * may be null.
     */
    BaseRequest(String methodName, Map<String, String> params,
                ResponseListener<TResponse> responseListener, boolean processInBackground) {

        super();

        this.methodName = methodName;
        this.params = params;
        this.responseListener = responseListener;
        this.processInBackground = processInBackground;
    }

    /**
     * With a null listener this does nothing, which is what the requests built without a listener
     * get.
     */
    public void deliverResponse(TResponse response) {
        if (responseListener != null) {
            responseListener.onResponse(this, response);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof BaseRequest) {
            Uri objUri = ((BaseRequest) obj).getQueryBuilder().build();
            Uri thisUri = getQueryBuilder().build();

            equals = objUri.equals(thisUri);
        } else {
            equals = super.equals(obj);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        Uri uri = getQueryBuilder().build();
        return uri.hashCode();
    }

    /**
     * Unlike getQueryBuilder, this adds the id, so the id appears in the sent query but not in
     * equals or hashCode.
     */
    private String buildQuery() {
        Uri.Builder queryBuilder = getQueryBuilder();

        if (id != null) {
            queryBuilder.appendQueryParameter("id", String.valueOf(id));
        }

        Uri uri = queryBuilder.build();

        return uri.getQuery();
    }

    /**
     * The order is method, then locale, then iso_code and region_id only when they are non-empty,
     * then params in the map's own iteration order.
     */
    private Uri.Builder getQueryBuilder() {
        Uri.Builder queryBuilder = new Uri.Builder()
                .appendQueryParameter("method", this.methodName)
                .appendQueryParameter("locale", this.locale);

        if (!TextUtils.isEmpty(this.isoCode)) {
            queryBuilder.appendQueryParameter("iso_code", this.isoCode);
        }

        if (!TextUtils.isEmpty(this.regionId)) {
            queryBuilder.appendQueryParameter("region_id", this.regionId);
        }

        if (this.params != null) {
            for (Map.Entry<String, String> param : this.params.entrySet()) {
                queryBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }

        return queryBuilder;
    }

    public Integer getId() {
        return this.id;
    }

    /**
     * Example: if locale is set but the iso code is null, this throws IllegalStateException;
     * region id may stay empty.
     */
    public String getQuery() {
        if (TextUtils.isEmpty(locale) || TextUtils.isEmpty(isoCode)) {
            throw new IllegalStateException("No locale or isoCode specified");
        }

        return buildQuery();
    }

    public abstract TResponse parseResponse(JSONObject response) throws JSONException;

    public void setId(int id) {
        this.id = id;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /* Interfaces */
    public interface ResponseListener<TResponse> {
        void onResponse(BaseRequest request, TResponse response);
    }

}
