/*
 * Holds a user's personal and contact details as mutable, nullable strings that default to empty,
 * so an instance can be created with no arguments and filled in field by field.
 */
package com.ixriza.sdk.user.base.model

/**
 * As a data class, its equality and copy cover all thirteen fields.
 */
data class IxriZaPersonalInfo(var userid: String? = "",
                             var passportid: String? = "",//OneMT护照id
                             var birthday: String? = "",
                             var phone: String? = "",
                             var regioncode: String? = "",
                             var areacode: String? = "",
                             var waregioncode: String? = "",
                             var waareacode: String? = "",
                             var whatsapp: String? = "",
                             var line: String? = "",
                             var discord: String? = "",
                             var encryptphone: String? = "",//加密手机号
                             var encryptwhatsapp: String? = "") {//加密的whatsapp
}
