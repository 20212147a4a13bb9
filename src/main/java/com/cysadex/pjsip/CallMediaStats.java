package com.cysadex.pjsip;

import java.io.Serializable;

/**
 * A call's media statistics, filled in by the native layer and sent as an intent extra.
 */
public class CallMediaStats implements Serializable {
}
