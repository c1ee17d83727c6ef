/*
 * Holds the last error code and message for a manager. setErrorCode records both and returns the
 * code. setErrorReturnWithNull records both and returns null, so a method that returns an object
 * can report a failure in one statement.
 */
package com.ralnodor.tools;

/**
 * 此管理类用于错误管理
 *
 */
public class ErrorBase {
    public static enum ErrorCode{
        SUCCEED, CONNECTION_FAILED, EMPTY_DATA, END_OF_DATA, SPECIFY_BY_MSG,
        EMPTY_ITEMID, EMPTY_AMOUNT, EMPTY_COMMENT, EMPTY_TRADEID, EMPTY_SCHOOLID,
        EMPTY_CONTENT, EMPTY_CLASSID, EMPTY_LOCATION, EMPTY_DEGREE, EMPTY_PRICE, EMPTY_TITLE
    }

    private ErrorCode code;

    private String strMsg;

    public ErrorCode setErrorCode(ErrorCode code, String strMsg){
        this.strMsg = strMsg;
        this.code = code;
        return code;
    }

    public Object setErrorReturnWithNull(ErrorCode code, String strMsg){
        this.strMsg = strMsg;
        this.code = code;
        return null;
    }

    public String getErrMsg(){
        return strMsg;
    }

    public ErrorCode getErrCode(){
        return code;
    }
}
