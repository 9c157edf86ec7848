// Stand-in for an AppMetrica (Yandex) billing type, here under its obfuscated name (the SDK is not
// used here): only the type, as BillingStateListener's constructor names it.
package com.yandex.metrica.impl.ob;

public class q_2 {
}
