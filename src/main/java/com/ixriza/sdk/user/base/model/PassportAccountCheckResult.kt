/*
 * An empty model class, with no properties, arguments or methods.
 */
package com.ixriza.sdk.user.base.model

class PassportAccountCheckResult
