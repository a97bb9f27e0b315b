package com.rensatro.xjd.bean;

/**
 * One bank card of the user, as the backend's bank list sends it.
 */
public class BankBean {
    private String bankCardNo;
    private String bankName;
    private String cardType;

    public String getBankCardNo() {
        return bankCardNo;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardType() {
        return cardType;
    }
}
