/*
 * Picks which group of social-network icons to show from a country code and a language code. It
 * then shows only that group's icons in a view tree and opens each icon's address when it is
 * clicked. resolveSocialSet chooses the group, and apply hides every known icon and reveals the
 * chosen ones using the table from socialConfig. openUrl starts a viewer activity; for a Telegram
 * app address it falls back to the web form before showing an error toast.
 */
package com.app.rtt.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lib.customtools.CustomTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialManager {

    /* =======================
       ENUM СОЦИАЛЬНЫХ СЕТЕЙ
       ======================= */
    public enum SocialSet {
        RU,
        RU_LANG,
        GLOBAL
    }

    /**
     * Pairs a view id with the address opened when that view is clicked.
     */
    class SocialItem {
        int id;
        String url;

        SocialItem(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    /* =======================
       ОПРЕДЕЛЕНИЕ ПРИОРИТЕТА
       ======================= */
    public SocialSet resolveSocialSet(String countryCode, String deviceLanguage) {

        // 1. Приоритет — страна
        if ("ru".equalsIgnoreCase(countryCode)) {
            // Both checks ignore case and are called on the literal, so a null code simply falls
            // through; e.g. country "RU" with any language gives RU, while country "de" with
            // language "ru" gives RU_LANG.
            return SocialSet.RU;
        }

        // 2. Дополнительно — язык устройства
        if ("ru".equalsIgnoreCase(deviceLanguage)) {
            return SocialSet.RU_LANG;
        }

        // 3. Остальной мир
        return SocialSet.GLOBAL;
    }

    /* =======================
       ПРИМЕНЕНИЕ В UI
       ======================= */
    public void apply(View root, SocialSet set) {

        // The table is rebuilt on every call and maps each of the three sets to a fixed-size list.
        Map<SocialSet, List<SocialItem>> config = socialConfig();

        // Every icon id that any set may show; an icon left out of this array would keep whatever
        // visibility it had before.
        int[] allIds = {
                R.id.vk,
                R.id.max,
                R.id.facebook,
                R.id.telegram,
                R.id.instagram,
                R.id.youtube,
                R.id.rutube,
                R.id.twitter,
                R.id.ok,
                R.id.viber
        };

        // 1. Скрываем все
        for (int id : allIds) {
            View ic = root.findViewById(id);
            // Ids absent from the given layout are skipped rather than causing a failure.
            if (ic != null) {
                ic.setVisibility(View.GONE);
            }
        }

        // 2. Показываем нужные
        List<SocialItem> visible = config.get(set);
        // A set absent from the table leaves all icons hidden.
        if (visible == null) return;

        for (SocialItem item : visible) {
            View ic = root.findViewById(item.id);
            if (ic != null) {
                ic.setVisibility(View.VISIBLE);
                // Each click opens the address of the item that made the view visible; calling
                // apply again replaces the listener.
                ic.setOnClickListener(v ->
                        openUrl(root.getContext(), item.url)
                );
            }
        }
    }

    /* =======================
       ОТКРЫТИЕ ССЫЛОК
       ======================= */
    private void openUrl(Context ctx, String url) {
        Uri uri = Uri.parse(url);

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // fallback для Telegram
            if ("tg".equalsIgnoreCase(uri.getScheme()) &&
                    "resolve".equalsIgnoreCase(uri.getHost())) {

                // Only a tg resolve address with a non-empty domain parameter gets the web
                // fallback, which is an https address on Telegram's public web host with that
                // domain as its path.
                String domain = uri.getQueryParameter("domain");
                if (domain != null && !domain.isEmpty()) {

                    Uri webUri = new Uri.Builder()
                            .scheme("https")
                            .authority("t.me")
                            .appendPath(domain)
                            .build();

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, webUri);
                        ctx.startActivity(i);
                        // Returning here skips the error toast; if no browser can open the web
                        // address either, control falls through to the toast.
                        return;
                    } catch (ActivityNotFoundException ignore) {
                    }
                }
            }

            // Reached when no activity handles the address and no fallback was opened.
            CustomTools.ShowToast(ctx, ctx.getString(R.string.app_open_error));

        }
    }

    /* =======================
       КОНФИГУРАЦИЯ СОЦСЕТЕЙ
       ======================= */
    private Map<SocialSet, List<SocialItem>> socialConfig() {

        // Telegram is listed in all three sets, so its icon is shown for every result of
        // resolveSocialSet; the other icons differ per set, e.g. vk, max, rutube and ok appear
        // only for RU, and viber only for GLOBAL.
        Map<SocialSet, List<SocialItem>> map = new HashMap<>();

        // -------- RU основной --------
        map.put(SocialSet.RU, Arrays.asList(
                new SocialItem(R.id.vk, "https://vk.ru/acme_company"),
                new SocialItem(R.id.max, "https://max.ru/id0000000000_biz"),
                new SocialItem(R.id.telegram, "tg://resolve?domain=acme_ru"),
                new SocialItem(R.id.rutube, "https://rutube.ru/channel/00000000/"),
                new SocialItem(R.id.ok, "https://ok.ru/acme_ru")
        ));

        // -------- RU язык --------
        map.put(SocialSet.RU_LANG, Arrays.asList(
                new SocialItem(R.id.facebook, "https://www.facebook.com/AcmeCompanyRu"),
                new SocialItem(R.id.telegram, "tg://resolve?domain=acme_ru"),
                new SocialItem(R.id.instagram, "https://www.instagram.com/acme_company/"),
                new SocialItem(R.id.youtube, "https://www.youtube.com/channel/UCxxxxxxxxxxxxxxxxxxxxx1"),
                new SocialItem(R.id.twitter, "https://x.com/acme_company")
        ));

        // -------- GLOBAL --------
        map.put(SocialSet.GLOBAL, Arrays.asList(
                new SocialItem(R.id.facebook, "https://www.facebook.com/acme_company"),
                new SocialItem(R.id.telegram, "tg://resolve?domain=acme_company"),
                new SocialItem(R.id.instagram, "https://www.instagram.com/acme_company_com/"),
                new SocialItem(R.id.youtube, "https://www.youtube.com/channel/UCxxxxxxxxxxxxxxxxxxxxx2"),
                new SocialItem(R.id.twitter, "https://x.com/acme_company_intl"),
                new SocialItem(R.id.viber,
                        "https://invite.viber.com/?g2=EXAMPLE_INVITE_CODE")
        ));

        return map;
    }
}
