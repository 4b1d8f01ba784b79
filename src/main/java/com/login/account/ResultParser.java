/*
 * Turns the service's reply text into result codes. parseStatus and parseLogin read key=value
 * text: one character after ResultCode=, and the text between ResultDesc= and the next semicolon.
 * A code of 0 means failure and the description chooses the code; any other character means
 * success. parseXml reads the same fields from XML elements, where only 1 means success. On
 * success, parseLogin and parseXml use Gson to read the user JSON in ReturnData.
 */
package com.login.account;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResultParser {
    public static ResultCode parseStatus(String out) {
        String key = "ResultCode=";
        // Only one character after the key is read, so ResultCode=10 reads as 1;
        // ResultCode=1;ResultDesc=ok; gives 1 and therefore SUCCESS.
        int start = out.indexOf(key);
        String resultCodeStr = out.substring(start + key.length(),
                start + key.length() + 1);
        key = "ResultDesc=";
        start = out.indexOf(key);
        // The description is read before the branch, so even a success reply needs a semicolon
        // after ResultDesc=; if there is none, end is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int end = out.indexOf(";", start);
        String resultDesc = out.substring(start + key.length(), end);
        if (!resultCodeStr.equals("0"))
            return ResultCode.SUCCESS;
        else {
            if (resultDesc.equals("password error")) {
                return ResultCode.PASSWORD_ERROR;

            } else if (resultDesc.equals("login error")) {
                return ResultCode.ACCOUNT_ERROR;
            } else if (resultDesc.equals("param can not empty")) {
                return ResultCode.EMPTY_PARAMETER;
            } else if (resultDesc
                    .equals("Parameters Error (login, passwd).")) {
                return ResultCode.ALL_PARAMETERS_ERROR;
            } else if (resultDesc.equals("reset password")) {
                return ResultCode.RESET_PASSWORD;
            } else if (resultDesc
                    .contains("This Mobile is not verify or expired")) {
                // Three descriptions lead to ACCOUNT_ERROR; the mobile one is matched with
                // contains, the others must match exactly.
                return ResultCode.ACCOUNT_ERROR;
            } else if (resultDesc.equals("Email Format Error")) {
                return ResultCode.ACCOUNT_ERROR;
            } else {
                return ResultCode.UNKOWN_ERROR;
            }
        }
    }

    public static LoginResult parseLogin(String out) {
        LoginResult result = new LoginResult();
        String key = "ResultCode=";
        int start = out.indexOf(key);
        String resultCodeStr = out.substring(start + key.length(),
                start + key.length() + 1);
        key = "ResultDesc=";
        start = out.indexOf(key);
        int end = out.indexOf(";", start);
        String resultDesc = out.substring(start + key.length(), end);
        if (resultCodeStr.equals("0")) {
            if (resultDesc.equals("password error")) {
                result.setResultCode(ResultCode.PASSWORD_ERROR);
            } else if (resultDesc.equals("login error")) {
                result.setResultCode(ResultCode.ACCOUNT_ERROR);
            } else if (resultDesc.equals("param can not empty")) {
                result.setResultCode(ResultCode.EMPTY_PARAMETER);
            } else if (resultDesc
                    .equals("Parameters Error (login, passwd).")) {
                result.setResultCode(ResultCode.ALL_PARAMETERS_ERROR);
            } else if (resultDesc.equals("reset password")) {
                result.setResultCode(ResultCode.RESET_PASSWORD);
            } else {
                result.setResultCode(ResultCode.UNKOWN_ERROR);
            }

        } else {
            result.setResultCode(ResultCode.SUCCESS);
            // User data is the text between ReturnData=[ and the first ] after it, e.g.
            // ReturnData=[{"cus_id":"7"}] gives {"cus_id":"7"}, which Gson maps onto the UserInfo
            // fields by name.
            key = "ReturnData=[";
            start = out.indexOf(key);
            end = out.indexOf("]", start);
            resultDesc = out.substring(start + key.length(), end);
            Gson gJson = new Gson();
            UserInfo ui = gJson.fromJson(resultDesc, UserInfo.class);
            result.setUserInfo(ui);
        }
        return result;

    }

    public static LoginResult parseXml(String out) {
        LoginResult result = new LoginResult();
        try {

            DocumentBuilderFactory documentBuilderFactory = null;
            DocumentBuilder documentBuilder = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance(); // 取得DocumentBuilderFactory实例
            try {
                // 禁止DOCTYPE,防止外部实体注入
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // 解析器不支持此特性时沿用默认设置
            }
            documentBuilder = documentBuilderFactory.newDocumentBuilder(); // 从factory获取DocumentBuilder实例
            ByteArrayInputStream is1 = new ByteArrayInputStream(
                    out.getBytes("UTF-8"));
            Document doc = documentBuilder.parse(is1); // 解析out

            Element rootElement = doc.getDocumentElement();

            // Takes the text of the first ResultCode element anywhere under the root; if the
            // element is missing or has no text, this throws and the catch below handles it.
            String resultCode = ((Element) rootElement
                    .getElementsByTagName("ResultCode").item(0))
                    .getChildNodes().item(0).getNodeValue();
            if (resultCode.equals("1")) {
                result.setResultCode(ResultCode.SUCCESS);
                Element f;
                // An empty ReturnData leaves data as the empty string. Brackets are then removed
                // anywhere in the text, so a one-element array like [{...}] becomes the single
                // object Gson expects.
                f = (Element) rootElement.getElementsByTagName("ReturnData")
                        .item(0);
                String data = "";
                int len = f.getChildNodes().getLength();
                if (len > 0)
                    data = ((f).getChildNodes().item(0).getNodeValue());
                data = data.replace("[", "");
                data = data.replace("]", "");
                Gson gson = new Gson();
                UserInfo userInfo = gson.fromJson(data, UserInfo.class);
                result.setUserInfo(userInfo);
            } else {
                String resultDesc = ((Element) rootElement
                        .getElementsByTagName("ResultDesc").item(0))
                        .getChildNodes().item(0).getNodeValue();
                if (resultDesc.equals("password error")) {
                    result.setResultCode(ResultCode.PASSWORD_ERROR);
                } else if (resultDesc.equals("login error")) {
                    result.setResultCode(ResultCode.ACCOUNT_ERROR);
                } else if (resultDesc.equals("param can not empty")) {
                    result.setResultCode(ResultCode.EMPTY_PARAMETER);
                } else if (resultDesc
                        .equals("Parameters Error (login, passwd).")) {
                    result.setResultCode(ResultCode.ALL_PARAMETERS_ERROR);
                } else if (resultDesc.equals("reset password")) {
                    result.setResultCode(ResultCode.RESET_PASSWORD);
                } else if (resultDesc
                        .equals("this open id is not an ASUS Account")) {
                    result.setResultCode(ResultCode.SSO_UNREGISTERED);
                } else {
                    result.setResultCode(ResultCode.UNKOWN_ERROR);
                }
            }
        } catch (Exception e) {
            // Errors are only printed. The result keeps whatever code was set, or null if the
            // failure came first, and AccountManager.login reports a null code as
            // ACCESS_NETWORK_TIMEOUT.
            e.printStackTrace();
        }

        return result;

    }

}
