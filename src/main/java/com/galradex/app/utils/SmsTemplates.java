package com.galradex.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds canned SMS auto-reply texts, keyed first by language code and then by tone key, with a
 * second table per language for when no return time is known. Everything is built once in the
 * static initializer and afterwards only read through get, which falls back to the "en" table. No
 * placeholder substitution happens here: the strings keep their literal {name}, {status} and
 * {time} tokens.
 */
public class SmsTemplates {
    /**
     * Maps a language code such as "hi" to its Lang. Plain HashMap lookups are case-sensitive, so
     * "HI" or "en-US" find nothing and end up with the "en" fallback in get. Only the static block
     * below writes to this map.
     */
    private static final Map<String, Lang> LANGS = new HashMap<>();

    static {
        // Each language block follows the same pattern: create a Lang, put the same four tone keys
        // (formal, friendly, brief, hindiMix) into both sms and noTime, then register it. A new
        // language needs all eight entries, because nothing falls back to "en" per key, and a
        // missing key gives null from the inner map.
        Lang en = new Lang();
        // Every sms template contains {time}; these are the variants for when a return time is
        // known.
        en.sms.put("formal",
            "{name} is currently {status} and may be available after {time}. — Sent via GalraDex");
        en.sms.put("friendly",
            "Hey! {name} is {status} right now and should be free after {time} 😊 — GalraDex");
        en.sms.put("brief", "{name}: {status}. Back at {time}. — GalraDex");
        en.sms.put("hindiMix",
            "{name} is currently {status}. Available after {time}. — GalraDex");
        // The noTime templates contain no {time} token at all, so filling in a time value changes
        // nothing in them. Pick this map when no time is available instead of sending an sms
        // template with its {time} left unfilled.
        en.noTime.put("formal",
            "{name} is currently {status} and will respond when available. — Sent via GalraDex");
        en.noTime.put("friendly",
            "Hey! {name} is {status} right now. They'll get back to you soon 😊 — GalraDex");
        en.noTime.put("brief", "{name}: {status}. — GalraDex");
        en.noTime.put("hindiMix",
            "{name} is currently {status}. Will respond soon. — GalraDex");
        // Registering under "en" matters beyond English: get returns this table for every unknown
        // or null code, so removing or renaming this key would make get return null for those
        // codes.
        LANGS.put("en", en);

        Lang hi = new Lang();
        hi.sms.put("formal",
            "{name} अभी {status} में हैं और {time} के बाद उपलब्ध हो सकते हैं। — GalraDex");
        hi.sms.put("friendly",
            "नमस्ते! {name} अभी {status} में हैं और {time} के बाद मिलेंगे 😊 — GalraDex");
        hi.sms.put("brief",
            "{name}: {status}। {time} पर वापस। — GalraDex");
        // In this table and the other non-Latin-script tables, the hindiMix key holds text written
        // in Latin letters. In "en" and "fr" it is just another plain variant in the table's own
        // language.
        hi.sms.put("hindiMix",
            "Namaste! {name} abhi {status} mein hain. {time} ke baad available honge. — GalraDex");
        hi.noTime.put("formal",
            "{name} अभी {status} में हैं और जल्द ही उत्तर देंगे। — GalraDex");
        hi.noTime.put("friendly",
            "नमस्ते! {name} अभी {status} में हैं। जल्द संपर्क करेंगे 😊 — GalraDex");
        hi.noTime.put("brief", "{name}: {status}। — GalraDex");
        hi.noTime.put("hindiMix",
            "{name} abhi {status} mein hain. Jald reply karenge. — GalraDex");
        LANGS.put("hi", hi);

        Lang mr = new Lang();
        mr.sms.put("formal",
            "{name} सध्या {status} मध्ये आहेत आणि {time} नंतर उपलब्ध होऊ शकतात. — GalraDex");
        mr.sms.put("friendly",
            "नमस्कार! {name} सध्या {status}, {time} नंतर मोकळे होतील 😊 — GalraDex");
        mr.sms.put("brief", "{name}: {status}. {time} ला परत. — GalraDex");
        mr.sms.put("hindiMix",
            "{name} sadhy {status} madhe aahet. {time} nantar. — GalraDex");
        mr.noTime.put("formal", "{name} सध्या {status} मध्ये आहेत. — GalraDex");
        mr.noTime.put("friendly", "नमस्कार! {name} सध्या {status}. — GalraDex");
        mr.noTime.put("brief", "{name}: {status}. — GalraDex");
        mr.noTime.put("hindiMix",
            "{name} sadhy {status} madhe aahet. — GalraDex");
        LANGS.put("mr", mr);

        Lang ta = new Lang();
        ta.sms.put("formal",
            "{name} இப்போது {status} இல் உள்ளார், {time} க்கு பிறகு கிடைப்பார். — GalraDex");
        ta.sms.put("friendly",
            "வணக்கம்! {name} இப்போது {status}, {time} க்கு பிறகு கிடைப்பார் 😊 — GalraDex");
        ta.sms.put("brief",
            "{name}: {status}. {time} இல் திரும்புவார். — GalraDex");
        ta.sms.put("hindiMix",
            "{name} ippo {status} la ullar. {time} piragu kidaikalam. — GalraDex");
        ta.noTime.put("formal",
            "{name} இப்போது {status} இல் உள்ளார், விரைவில் பதில் அளிப்பார். — GalraDex");
        ta.noTime.put("friendly",
            "வணக்கம்! {name} இப்போது {status} இல் உள்ளார். விரைவில் தொடர்பு கொள்வார் 😊 — GalraDex");
        ta.noTime.put("brief", "{name}: {status}. — GalraDex");
        ta.noTime.put("hindiMix",
            "{name} ippo {status} la ullar. — GalraDex");
        LANGS.put("ta", ta);

        Lang bn = new Lang();
        bn.sms.put("formal",
            "{name} এখন {status} এ আছেন, {time} পরে পাওয়া যাবে। — GalraDex");
        bn.sms.put("friendly",
            "হ্যালো! {name} এখন {status}, {time} পরে পাওয়া যাবে 😊 — GalraDex");
        bn.sms.put("brief", "{name}: {status}। {time} এ ফিরবেন। — GalraDex");
        bn.sms.put("hindiMix",
            "{name} ekhon {status} e achen. {time} por pawa jabe. — GalraDex");
        bn.noTime.put("formal", "{name} এখন {status} এ আছেন। — GalraDex");
        bn.noTime.put("friendly", "হ্যালো! {name} এখন {status}। — GalraDex");
        bn.noTime.put("brief", "{name}: {status}। — GalraDex");
        bn.noTime.put("hindiMix",
            "{name} ekhon {status} e achen. — GalraDex");
        LANGS.put("bn", bn);

        Lang te = new Lang();
        te.sms.put("formal",
            "{name} ప్రస్తుతం {status} లో ఉన్నారు, {time} తర్వాత అందుబాటులో. — GalraDex");
        te.sms.put("friendly",
            "నమస్కారం! {name} {status}, {time} తర్వాత వస్తారు 😊 — GalraDex");
        te.sms.put("brief",
            "{name}: {status}. {time} కి వస్తారు. — GalraDex");
        te.sms.put("hindiMix",
            "{name} ippudu {status} lo unnaru. {time} tarvata. — GalraDex");
        te.noTime.put("formal",
            "{name} ప్రస్తుతం {status} లో ఉన్నారు. — GalraDex");
        te.noTime.put("friendly",
            "నమస్కారం! {name} {status} లో ఉన్నారు. — GalraDex");
        te.noTime.put("brief", "{name}: {status}. — GalraDex");
        te.noTime.put("hindiMix",
            "{name} ippudu {status} lo unnaru. — GalraDex");
        LANGS.put("te", te);

        Lang gu = new Lang();
        gu.sms.put("formal",
            "{name} અત્યારે {status} માં છે, {time} પછી ઉપલબ્ધ. — GalraDex");
        gu.sms.put("friendly",
            "નમસ્તે! {name} {status}, {time} પછી ફ્રી 😊 — GalraDex");
        gu.sms.put("brief", "{name}: {status}. {time} એ. — GalraDex");
        gu.sms.put("hindiMix",
            "{name} atyare {status} ma chhe. {time} pachhi. — GalraDex");
        gu.noTime.put("formal", "{name} અત્યારે {status} માં છે. — GalraDex");
        gu.noTime.put("friendly", "નમસ્તે! {name} {status} માં છે. — GalraDex");
        gu.noTime.put("brief", "{name}: {status}. — GalraDex");
        gu.noTime.put("hindiMix",
            "{name} atyare {status} ma chhe. — GalraDex");
        LANGS.put("gu", gu);

        Lang pa = new Lang();
        pa.sms.put("formal",
            "{name} ਹੁਣ {status} ਵਿੱਚ ਹਨ, {time} ਤੋਂ ਬਾਅਦ ਉਪਲਬਧ। — GalraDex");
        pa.sms.put("friendly",
            "ਸਤਿ ਸ੍ਰੀ ਅਕਾਲ! {name} {status}, {time} ਤੋਂ ਬਾਅਦ ਮਿਲਣਗੇ 😊 — GalraDex");
        pa.sms.put("brief",
            "{name}: {status}. {time} ਤੇ. — GalraDex");
        pa.sms.put("hindiMix",
            "{name} hun {status} vich hain. {time} toh baad. — GalraDex");
        pa.noTime.put("formal", "{name} ਹੁਣ {status} ਵਿੱਚ ਹਨ। — GalraDex");
        pa.noTime.put("friendly",
            "ਸਤਿ ਸ੍ਰੀ ਅਕਾਲ! {name} {status} ਵਿੱਚ ਹਨ। — GalraDex");
        pa.noTime.put("brief", "{name}: {status}. — GalraDex");
        pa.noTime.put("hindiMix",
            "{name} hun {status} vich hain. — GalraDex");
        LANGS.put("pa", pa);

        Lang ur = new Lang();
        ur.sms.put("formal",
            "{name} ابھی {status} میں ہیں اور {time} کے بعد دستیاب ہو سکتے ہیں۔ — GalraDex");
        ur.sms.put("friendly",
            "السلام! {name} {status} میں ہیں، {time} بعد ملیں گے 😊 — GalraDex");
        ur.sms.put("brief",
            "{name}: {status}۔ {time} پر واپس۔ — GalraDex");
        ur.sms.put("hindiMix",
            "{name} abhi {status} mein hain. {time} ke baad. — GalraDex");
        ur.noTime.put("formal", "{name} ابھی {status} میں ہیں۔ — GalraDex");
        ur.noTime.put("friendly",
            "السلام! {name} {status} میں ہیں۔ — GalraDex");
        ur.noTime.put("brief", "{name}: {status}۔ — GalraDex");
        ur.noTime.put("hindiMix",
            "{name} abhi {status} mein hain. — GalraDex");
        LANGS.put("ur", ur);

        Lang kn = new Lang();
        kn.sms.put("formal",
            "{name} ಇದೀಗ {status} ಮಾಡುತ್ತಿದ್ದಾರೆ, {time} ನಂತರ ಲಭ್ಯ. — GalraDex");
        kn.sms.put("friendly",
            "ನಮಸ್ಕಾರ! {name} {status}, {time} ನಂತರ ಬರುತ್ತಾರೆ 😊 — GalraDex");
        kn.sms.put("brief",
            "{name}: {status}. {time} ಗೆ. — GalraDex");
        kn.sms.put("hindiMix",
            "{name} idiga {status} maduttiddare. {time} nantara. — GalraDex");
        kn.noTime.put("formal",
            "{name} ಇದೀಗ {status} ಮಾಡುತ್ತಿದ್ದಾರೆ. — GalraDex");
        kn.noTime.put("friendly",
            "ನಮಸ್ಕಾರ! {name} {status}. — GalraDex");
        kn.noTime.put("brief", "{name}: {status}. — GalraDex");
        kn.noTime.put("hindiMix",
            "{name} idiga {status} maduttiddare. — GalraDex");
        LANGS.put("kn", kn);

        Lang ml = new Lang();
        ml.sms.put("formal",
            "{name} ഇപ്പോൾ {status} ൽ ആണ്, {time} ന് ശേഷം ലഭ്യമാകും. — GalraDex");
        ml.sms.put("friendly",
            "നമസ്കാരം! {name} {status}, {time} ന് ശേഷം വരും 😊 — GalraDex");
        ml.sms.put("brief",
            "{name}: {status}. {time} ന്. — GalraDex");
        ml.sms.put("hindiMix",
            "{name} ippol {status} il aanu. {time} nu shesha. — GalraDex");
        ml.noTime.put("formal", "{name} ഇപ്പോൾ {status} ൽ ആണ്. — GalraDex");
        ml.noTime.put("friendly",
            "നമസ്കാരം! {name} {status}. — GalraDex");
        ml.noTime.put("brief", "{name}: {status}. — GalraDex");
        ml.noTime.put("hindiMix",
            "{name} ippol {status} il aanu. — GalraDex");
        LANGS.put("ml", ml);

        Lang fr = new Lang();
        fr.sms.put("formal",
            "{name} est actuellement {status} et sera disponible après {time}. — Via GalraDex");
        fr.sms.put("friendly",
            "Bonjour! {name} est {status}, libre après {time} 😊 — GalraDex");
        fr.sms.put("brief", "{name}: {status}. Retour à {time}. — GalraDex");
        fr.sms.put("hindiMix",
            "{name} est {status}. Disponible après {time}. — GalraDex");
        fr.noTime.put("formal",
            "{name} est actuellement {status} et répondra bientôt. — Via GalraDex");
        fr.noTime.put("friendly", "Bonjour! {name} est {status}. — GalraDex");
        fr.noTime.put("brief", "{name}: {status}. — GalraDex");
        fr.noTime.put("hindiMix",
            "{name} est actuellement {status}. — GalraDex");
        LANGS.put("fr", fr);

        Lang ar = new Lang();
        ar.sms.put("formal",
            "{name} \u062d\u0627\u0644\u064a\u064b\u0627 {status} وقد يكون \u0645\u062a\u0627\u062d\u064b\u0627 بعد {time}. — عبر GalraDex");
        ar.sms.put("friendly",
            "مرحبًا! {name} الآن {status}, متاح بعد {time} 😊 — GalraDex");
        ar.sms.put("brief",
            "{name}: {status}. يعود في {time}. — GalraDex");
        ar.sms.put("hindiMix",
            "{name} halyan {status}. Mutah baad {time}. — GalraDex");
        ar.noTime.put("formal",
            "{name} \u062d\u0627\u0644\u064a\u064b\u0627 {status} وسيرد \u0642\u0631\u064a\u0628\u064b\u0627. — عبر GalraDex");
        ar.noTime.put("friendly",
            "مرحبًا! {name} الآن {status}. — GalraDex");
        ar.noTime.put("brief", "{name}: {status}. — GalraDex");
        ar.noTime.put("hindiMix",
            "{name} halyan {status}. — GalraDex");
        // This is the last registration, so LANGS ends up holding thirteen tables and is never
        // written again after the static block.
        LANGS.put("ar", ar);
    }

    /**
     * Returns the table for languageCode, or the "en" table when the code is not registered.
     * Example: get("ta") returns the ta table, while get("de") and get("TA") both miss and return
     * the en table. A null code also falls back, because HashMap accepts a null key and simply
     * finds no entry for it. Java finishes the static initializer before any call can run, so
     * every thread calling get sees all thirteen entries.
     */
    public static Lang get(String languageCode) {
        Lang l = LANGS.get(languageCode);
        // The fallback works only at the language level. The returned Lang is not merged with
        // "en", so a tone key missing from the chosen table still yields null from its maps.
        if (l == null) l = LANGS.get("en");
        // The caller receives the shared instance, not a copy. Any put or remove on its public
        // maps changes what every later get returns for that code, on all threads, with no
        // synchronization.
        return l;
    }

    /**
     * Pairs the two template maps for one language. Both maps use the same tone keys: sms holds
     * the with-time wording and noTime the without-time wording, and the caller chooses between
     * them.
     */
    public static class Lang {
        /**
         * Tone key to template with a {time} token. The field is public and non-final, so
         * reassigning it replaces the table for everyone holding this Lang.
         */
        public Map<String, String> sms = new HashMap<>();
        /**
         * Tone key to template without {time}. It is expected to cover the same keys as sms so a
         * caller can switch maps without changing the key.
         */
        public Map<String, String> noTime = new HashMap<>();
    }
}
