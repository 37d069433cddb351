/*
 * Carries the status block of an API reply; values arrive through the setters, and only type,
 * message, error and alerts can be read back.
 */
package bundle.android.model.vo;

/**
 * The status part of every API reply: {"type","message","code","code_message"}, and the optional
 * "error" and "alerts".
 */
public class ApiStatusVO {

    private String type;
    private String message;
    private int code;
    private String codeMessage;
    private String error;
    /**
     * Starts as "" rather than null, so callers may read alerts when the reply had none.
     */
    private String alerts = "";

    //region CONSTRUCTORS
    public ApiStatusVO(){}
    //endregion

    //region GETTERS AND SETTERS
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setCode(int code) { this.code = code; }
    public void setCodeMessage(String codeMessage) { this.codeMessage = codeMessage; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getAlerts() { return alerts; }
    public void setAlerts(String alerts) { this.alerts = alerts; }
    //endregion
}
