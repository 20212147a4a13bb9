package max;

/** What PJSUA knows its call listener as (CallManager, from AppContext.getCallListener()). */
public interface CallListener {
}
