/*
 * Holds saved accounts, the active account and HTTP cookies in static fields. Each is loaded
 * lazily from its file through FileTools and written back as hand-built XML after changes. The
 * account list is ordered most recent first: setLoginData puts an account at the head and drops
 * older entries for the same subdomain, and loading picks the head as the active account. Cookies
 * round-trip through a separate file, with expiry stored in milliseconds.
 */
package ru.prinenia.Files;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.prinenia.Basket.BasketFields;
import ru.prinenia.Target;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.XML;
import ru.prinenia.data.AccountCountries;
import ru.prinenia.data.BillingInfo;
import ru.prinenia.data.Currency;
import ru.prinenia.data.DeliveryVariants;
import ru.prinenia.data.Fields;
import ru.prinenia.data.OrderViews;
import ru.prinenia.data.PaymentGateways;

public abstract class Login implements Target{

    /**
     * These stay null until a getter parses the file or unloginAll creates an empty list.
     */
    public static ArrayList<LoginData> curLoginList;
    public static LoginData curLoginData;
    public static List<Cookie> curCookieList;
    public static BasketFields basketFields;

    // ________________ данные авторизации _________________

    public static LoginData getLoginData(){
        if (curLoginData == null) parseFromXml(FileTools.getContentFromFile(TYPE_LOGIN));
        return curLoginData;
    }

    public static ArrayList<LoginData> getLoginList(){
        if (curLoginList == null) parseFromXml(FileTools.getContentFromFile(TYPE_LOGIN));
        return curLoginList;
    }

    /**
     * Uses curLoginList directly, so the list must already be loaded, for example through
     * getLoginList.
     */
    public static void setLoginData(LoginData loginData){
        curLoginData = loginData;

        curLoginList.add(0, loginData);
        // Walks from the end down to index 1, skipping the new head, so removals do not shift
        // entries still to be checked. For example, [A(x), B(y), C(x)] plus D(x) gives [D, A, B,
        // C], then [D, B].
        for(int i = curLoginList.size(); --i>0;){
            if (curLoginList.get(i).subdomen.equals(loginData.subdomen)) curLoginList.remove(i);
        }
        saveToFile();
    }

    public static void unlogin() {
        // The head is removed only when its login name matches the active account's. Afterwards
        // the active account becomes an empty LoginData whose fields are "".
        if (curLoginList.size() > 0 && curLoginData.login.equals(curLoginList.get(0).login)) curLoginList.remove(0);
        saveToFile();
        curLoginData = new LoginData();
    }

    public static void unloginAll() {
        if (curLoginList == null) curLoginList = new ArrayList<LoginData>();
        else curLoginList.clear();
        // Writes an empty <items> document.
        saveToFile();
        curLoginData = new LoginData();
    }

    /**
     * Identity fields are final. The other members are built on demand from subdomen and cached
     * for the life of this instance.
     */
    public static class LoginData {
        public final String subdomen, login, password;

        private OrderViews orderViews;
        private Currency currency;
        private BillingInfo billingInfo;
        private Fields fields;
        private DeliveryVariants deliveryVariants;
        private PaymentGateways paymentGateways;
        private AccountCountries accountCountries;

        public LoginData(String subdomen, String login, String password) {
            this.subdomen = subdomen;
            this.login = login;
            this.password = password;
        }

        private LoginData(Element element) {
            this(XML.getValue(element, "subdomen"), XML.getValue(element, "login"), XML.getValue(element, "password"));
        }

        public LoginData(){
            this("","","") ;
        }

        public final OrderViews getOrderViews() {
            // Creates the currency, billing, field, delivery, gateway and country objects first,
            // so all of them exist by the time OrderViews is constructed.
            getCurrencyCode(); getBillingInfo(); getFields(); getDeliveryVariants(); getPaymentGateways(); getAccountCountries();
            if(orderViews == null) orderViews = new OrderViews(subdomen);
            return orderViews;
        }

        public final String getCurrencyCode(){
            if(currency == null) currency = new Currency(subdomen);
            return currency.getCurrencyCode();
        }

        public final BillingInfo getBillingInfo(){
            if(billingInfo == null) billingInfo = new BillingInfo(subdomen);
            return billingInfo;
        }

        public final Fields getFields(){
            if(fields == null) fields = new Fields(subdomen);
            return fields;
        }

        public final DeliveryVariants getDeliveryVariants(){
            if(deliveryVariants == null) deliveryVariants = new DeliveryVariants(subdomen);
            return deliveryVariants;
        }

        public final PaymentGateways getPaymentGateways(){
            if(paymentGateways == null) paymentGateways = new PaymentGateways(subdomen);
            return paymentGateways;
        }

        public final AccountCountries getAccountCountries(){
            if(accountCountries == null) accountCountries = new AccountCountries(subdomen);
            return accountCountries;
        }
    }

    private static void parseFromXml(@NonNull String content) {
        // Both fields are replaced before anything is parsed, so empty or malformed content leaves
        // an empty list and an empty active account rather than null. Entries read before a parse
        // error are kept.
        curLoginList = new ArrayList<LoginData>();
        curLoginData = new LoginData();

        if (content.isEmpty()) return;
        try {
            final NodeList nodes = XML.fromString(content).getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                final Element el = (Element) nodes.item(i);
                curLoginList.add(new LoginData(el));
                // Re-reads index 0 on every pass, so the active account ends up as the first item.
                curLoginData = curLoginList.get(0);
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    public static void saveToFile() {
        String content = "";

        // Each item goes on its own line inside one <items> root. Values are escaped so that
        // markup characters in passwords or names cannot break the structure.
        content += "<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>";
        for (LoginData item : curLoginList) {
            content += item2xml(item) + "\n";
        }
        content += "</items>";

        FileTools.saveContentToFile(content, TYPE_LOGIN);
    }

    private static String item2xml(LoginData item) {
        if (item == null) return "";
        String res = "<item>";
        res += "<login>" + escapeXml(item.login) + "</login>";
        res += "<password>" + escapeXml(item.password) + "</password>";
        res += "<subdomen>" + escapeXml(item.subdomen) + "</subdomen>";
        res += "</item>";
        return res;
    }


    // _____________ cookies ______________
    private static void saveCookiesToFile(List<Cookie> cookieList) {
        String content = "";

        content += "<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>";
        for (Cookie item : cookieList) {
            content += cookie2xml(item) + "\n";
        }
        content += "</items>";

        FileTools.saveContentToFile(content, TYPE_COOKIES);
    }

    private static String cookie2xml(Cookie item) {
        if (item == null) return "";
        String res = "<cookie>";
        res += "<name>" + escapeXml(item.getName()) + "</name>";
        res += "<value>" + escapeXml(item.getValue()) + "</value>";
        res += "<domain>" + escapeXml(item.getDomain()) + "</domain>";
        res += "<path>" + escapeXml(item.getPath()) + "</path>";
        if(item.getExpiryDate() != null) res += "<expiry_date>" + Long.toString(item.getExpiryDate().getTime()) + "</expiry_date>";
        res += "</cookie>";
        return res;
    }

    private static String escapeXml(String value) {
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped twice. String.valueOf turns a null field into the text "null".
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Unlike parseFromXml, this method lets parse errors propagate to the caller.
     */
    private static List<Cookie> parseCookiesFromXml(String content) {
        List<Cookie> res = new ArrayList<Cookie>();

        if (content.isEmpty()) return res;
        final NodeList nodes = XML.fromString(content).getElementsByTagName("cookie");
        for (int i = 0, fin = nodes.getLength(); i < fin; i++) {
            final Element el = (Element) nodes.item(i);
            BasicClientCookie cookie = new BasicClientCookie(XML.getValue(el, "name"), XML.getValue(el, "value"));
            cookie.setDomain(XML.getValue(el, "domain"));
            cookie.setPath(XML.getValue(el, "path"));
            String expiryDate = XML.getValue(el, "expiry_date");
            // A missing or empty expiry_date leaves the cookie without an expiry. The stored
            // number is the millisecond value written by cookie2xml.
            if(expiryDate != null && !expiryDate.isEmpty()) cookie.setExpiryDate(new Date(Long.parseLong(expiryDate)));
            res.add(cookie);
        }
        return res;
    }

    public static List<Cookie> getCookieList(){
        if (curCookieList == null) {
            curCookieList = parseCookiesFromXml(FileTools.getContentFromFile(TYPE_COOKIES));
        }
        return curCookieList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list reach the file only when this
     * is called again.
     */
    public static void setCookieList(List<Cookie> cookieList){
        curCookieList = cookieList;
        saveCookiesToFile(cookieList);
    }

    /**
     * Clears the shared Task.cookieStore and the cache, then deletes the file. The next
     * getCookieList therefore reads "" and returns an empty list.
     */
    public static void killCookies(){
        Task.cookieStore.clear();
        curCookieList = null;
        FileTools.getFilePath(TYPE_COOKIES).delete();
    }

    public static void initBasketFields() {
        basketFields = new BasketFields();
    }

    public static BasketFields getBasketFields() {
        if (basketFields == null) initBasketFields();
        return basketFields;
    }

}
