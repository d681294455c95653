/*
 * Sends register, login and logout requests to the user endpoint through SendData.SendDataToServer
 * and returns the raw reply string. Each method catches any exception, logs it and returns the
 * exception's text instead, so callers always get a string and must tell a server reply from an
 * error message themselves.
 */
package com.wr.noc.controllers;

import android.content.Context;

import com.wr.noc.api.SendData;
import com.wr.noc.common.CommonFunctions;

public class UserController {
    /**
     * Static, so the newest constructor call sets the context used by every instance.
     */
    private static Context mContext = null;
    
    public UserController(Context mContext){
        this.mContext = mContext;
    }

    /**
     * data is passed through unchanged as the request data.
     */
    public String RegisterUser(String data){
        String jsonResult = "[]";
        try {
            jsonResult = SendData.SendDataToServer("user", "register", data, mContext);
        }
        catch (Exception e) {
            CommonFunctions.NewLog("e", "UserController RegisterUser error: "+e.toString());
            jsonResult = e.toString();
        }
        return jsonResult;
    }
    
    public String LoginUser(String data){
        String jsonResult = "[]";
        try {
            jsonResult = SendData.SendDataToServer("user", "login", data, mContext);
        }
        catch (Exception e) {
            CommonFunctions.NewLog("e", "UserController LoginUser error: "+e.toString());
            jsonResult = e.toString();
        }
        return jsonResult;
    }
    
    public String Logout(){
        String jsonResult = "[]";
        try {
            jsonResult = SendData.SendDataToServer("user", "logout", "email=&pass=", mContext);
        }
        catch (Exception e) {
            CommonFunctions.NewLog("e", "UserController Logout error: "+e.toString());
            jsonResult = e.toString();
        }
        return jsonResult;
    }
}
