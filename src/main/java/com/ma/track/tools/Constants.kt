/*
 * Holds the string keys and values shared across the tracker: log tags, JSON field names read by
 * MessageParser, event names and arguments, push and preference keys, and request codes. Several
 * values repeat under different names, for example "error", "email" and "balance", so comparing by
 * value cannot tell them apart.
 */
package com.ma.track.tools

const val TAG_WEBVIEW_CLIENT = "EventWebViewClient"
const val TAG_JS_USER_INFO = "USER_INFO"
const val TAG_JS_NULL_USER_INFO = "NULL_USER_INFO"
const val TAG_JS_FETCH_MESSAGE = "FETCH_MESSAGE"
const val TAG_JS_XHR_MESSAGE = "XHR_MESSAGE"
const val TAG_JS_WEB_SOCKET_MESSAGE = "WEB_SOCKET_MESSAGE"
const val TAG_PARSER_XHR = "ParseXHR"
const val TAG_WEB_REQUEST = "WEB_REQUEST"
const val TAG_GDPRS = "GDPRS"



const val VERSION_EVENT_SDK = "1.2.1"
const val USER_PROFILE_KEY = "UserProfile"

/**
 * MESSAGE_ERROR, MESSAGE_DATA and MESSAGE_RESPONSE are the JSON field names that MessageParser
 * looks up.
 */
const val MESSAGE_ERROR = "error"
const val MESSAGE_TOKEN = "token"
const val MESSAGE_DATA = "data"
const val MESSAGE_TIMEZONE = "timezone"
const val MESSAGE_RESPONSE = "response"
const val MESSAGE_SCREEN_SIZE = "screenSize"
const val MESSAGE_EMAIL = "email"

const val ARG_MOBILE = "mobile phone"
const val ARG_EMAIL = "email"
const val ARG_INNER_ID = "inner id"
const val ARG_BALANCE = "balance"
const val ARG_LANGUAGE = "language"
const val ARG_CURRENCY = "currency"
const val ARG_POST_DATA = "has post data"

const val DEFAULT_MOBILE_OS = "Android"

const val EVENT_OPEN = "open"
const val EVENT_CLOSE = "close"
const val EVENT_OPEN_NATIVE = "open_native"

const val EVENT_REGISTRATION = "registration"
const val EVENT_AUTHORIZATION = "authorization"
const val EVENT_DEPOSIT = "deposit"
const val EVENT_WITHDRAWAL = "withdrawal"
const val EVENT_PLACE_BET = "place_bet"
const val BALANCE_PARAM = "balance"
const val ARG_AMOUNT = "amount"
const val ARG_PAYMENT_SYSTEM = "payment_system"
const val EVENT_OPEN_PUSH = "open_push"

/**
 * EventActivity uses this both as the launch-intent extra name and as the key in the open-push
 * event bundle.
 */
const val PUSH_ID = "message_id"
const val PUSH_TOKEN = "push_token"
const val PUSH_TEMPLATE = "template_id"
const val PUSH_ADVERTISER = "advertiser_id"
const val PUSH_FUNNEL = "funnel_id"
const val PUSH_MANUALLY = "manually_sending_id"

const val RESPONSE_UUID_ERROR = "rejected"
const val RESPONSE_ERROR = "error"
const val DEFAULT_RESPONSE = "UNKNOWN"

const val INJECTION_JS_URI = "injection.js"

const val SHARED_PREF_NAME = "app settings"

const val SHARED_AUTHORIZATION = "shared is authorized"
const val SHARED_AUTHORIZATION_ID = "auth_id"
const val SHARED_REGISTRATION = "shared is registrated"
const val SHARED_REGISTRATION_ID = "reg_id"
const val SHARED_DEPOSIT = "shared is deposited"
const val SHARED_TOKEN = "shared token"

const val NOTIFICATION_CHANNEL_ID = "2001"

const val UPLOAD_REQUEST_CODE = 1001
