package co.zenletor.platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "status" object of a server answer, e.g. {"code":0}. 0 is success; 403 and 420 mean the
 * token is no longer valid.
 */
public class LeonisStatus {

	private int code;

	public LeonisStatus(JSONObject status) throws JSONException {
		code = status.getInt("code");
	}

	public int getCode() {
		return code;
	}
}
