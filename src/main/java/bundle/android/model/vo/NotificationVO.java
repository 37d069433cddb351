/*
 * Holds one notification about a request: the request's id, a timestamp, an optional status and a
 * read flag, plus three booleans that mark what kind of event it was. Both constructors clear the
 * kind flags and the read flag.
 */
package bundle.android.model.vo;

import java.io.Serializable;

/**
 * Notification about a request.
 */
public class NotificationVO implements Serializable {

    //region PROPERTIES
    private int requestId;
    /**
     * The kind flags are set one by one, and nothing here makes them exclusive, so one
     * notification may have several set or none.
     */
    private boolean isComment;
    private boolean isCommentReply;
    private boolean isStatusUpdate;
    /**
     * Stored exactly as passed to setDate or the constructor; this class does no conversion.
     */
    private long date;
    private String status;
    private boolean read;
    //endregion

    //region CONSTRUCTORS
    public NotificationVO(){
        this.isComment = false;
        this.isCommentReply = false;
        this.isStatusUpdate = false;
        this.read = false;
    }

    /**
     * Status stays null until setStatus is called.
     */
    public NotificationVO(int requestId, long date) {
        this.isComment = false;
        this.isCommentReply = false;
        this.isStatusUpdate = false;
        this.read = false;
        setRequestId(requestId);
        setDate(date);
    }
    //endregion

    //region GETTERS AND SETTERS
    public void setRequestId(int requestId) { this.requestId = requestId; }
    public int getRequestId() { return requestId; }

    public void setIsComment(boolean isComment) {this.isComment = isComment;}
    public boolean getIsComment(){
        return this.isComment;
    }

    public void setIsCommentReply(boolean isCommentReply) {this.isCommentReply = isCommentReply;}
    public boolean getIsCommentReply(){
        return this.isCommentReply;
    }

    public void setIsStatusUpdate(boolean isStatusUpdate){this.isStatusUpdate = isStatusUpdate;}
    public boolean getIsStatusUpdate(){
        return this.isStatusUpdate;
    }

    /**
     * Read starts as false in both constructors, so a new notification counts as unread.
     */
    public void setRead(boolean read) {this.read = read;}
    public boolean getRead() {return this.read;}

    public void setDate(long date) { this.date = date; }
    public long getDate(){
        return this.date;
    }

    public void setStatus(String status){ this.status = status; }
    public String getStatus(){
        return this.status;
    }
    //endregion
}
