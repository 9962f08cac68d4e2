/*
 * Maps each interface image slot to a drawable resource id, choosing a French or English variant
 * from the application's current locale list, which it reads through AppViewModel.instance. Every
 * localized property recomputes its `when` on each read and caches nothing, so a locale change
 * shows up on the next access. The alias functions forward to those properties, and two lookups
 * resolve drawables by name at runtime. No state is shared, but each localized getter needs
 * AppViewModel.instance to be ready when it runs.
 */
package app.images

import android.content.Context
import androidx.core.os.ConfigurationCompat
import app.ui.AppViewModel
import com.velteno.ixdaza.R

/**
 * The class holds no instance state; callers reach every member through the named companion, as
 * ImageResources.x or ImageResources.LocalizedImages.x.
 */
class ImageResources {

    // Drawables picked by the device's first locale: French when it is "fr", English otherwise.
    companion object LocalizedImages {
        /**
         * Only this property has no locale branch, so it does not touch AppViewModel.
         */
        val gameLogo: Int
            get() = R.drawable.game_logo
        /**
         * Each localized getter below follows this three-branch shape and differs only in the
         * drawable pair it returns.
         */
        val mainMultiplayerText: Int
            get() {
                return when {
                    // The empty-list branch is tested first, so the next branch calls get(0) only
                    // when the list has at least one entry.
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.main_multiplayer_text_en

                    // Only the first locale counts, and a null entry falls through to English
                    // because it never equals "fr". For example, a list starting with fr_CA gives
                    // "fr" and the French drawable. A list of de_DE then fr_FR gives "de" and
                    // English. Lowercasing lets "FR" match as well.
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.main_multiplayer_text_fr

                    else -> R.drawable.main_multiplayer_text_en
                }
            }
        /**
         * This getter uses the same first-locale rule as mainMultiplayerText, applied to the solo
         * text pair.
         */
        val mainSoloText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.main_solo_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.main_solo_text_fr

                    else -> R.drawable.main_solo_text_en
                }
            }
        /**
         * This getter uses the same selection, applied to the friendly-mode text pair.
         */
        val multiFriendlyText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.multi_friendly_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.multi_friendly_text_fr

                    else -> R.drawable.multi_friendly_text_en
                }
            }
        /**
         * The same selection applies here to the play text pair.
         */
        val multiPlayText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.multi_play_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.multi_play_text_fr

                    else -> R.drawable.multi_play_text_en
                }
            }
        /**
         * The same selection applies here to the ranking text pair.
         */
        val multiRankingText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.multi_ranking_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.multi_ranking_text_fr

                    else -> R.drawable.multi_ranking_text_en
                }
            }
        /**
         * The same selection applies here to the tournament text pair.
         */
        val multiTournamentText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.multi_tournament_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.multi_tournament_text_fr

                    else -> R.drawable.multi_tournament_text_en
                }
            }
        /**
         * The same selection applies here to the help popup title pair.
         */
        val popupTitleHelp: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.popup_title_help_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.popup_title_help_fr

                    else -> R.drawable.popup_title_help_en
                }
            }
        /**
         * Every branch yields the same drawable, so the locale checks run but never change the
         * result.
         */
        val popupTitleOptions: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.popup_title_options

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.popup_title_options

                    else -> R.drawable.popup_title_options
                }
            }
        /**
         * The same selection applies here to the profile popup title pair.
         */
        val popupTitleProfile: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.popup_title_profile_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.popup_title_profile_fr

                    else -> R.drawable.popup_title_profile_en
                }
            }
        /**
         * The same selection applies here to the statistics popup title pair.
         */
        val popupTitleStats: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.popup_title_stats_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.popup_title_stats_fr

                    else -> R.drawable.popup_title_stats_en
                }
            }
        /**
         * The same selection applies here to the shop popup title pair.
         */
        val popupTitleShop: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.popup_title_shop_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.popup_title_shop_fr

                    else -> R.drawable.popup_title_shop_en
                }
            }
        /**
         * The same selection applies here to the continue text pair.
         */
        val soloContinueText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.solo_continue_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.solo_continue_text_fr

                    else -> R.drawable.solo_continue_text_en
                }
            }
        /**
         * The same selection applies here to the quick text pair.
         */
        val soloQuickText: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.solo_quick_text_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.solo_quick_text_fr

                    else -> R.drawable.solo_quick_text_en
                }
            }
        /**
         * The same selection applies here to the tournament title pair, and it is the last
         * localized property.
         */
        val tournamentTitle: Int
            get() {
                return when {
                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .isEmpty() -> R.drawable.tournament_title_en

                    ConfigurationCompat.getLocales(AppViewModel.instance.application.resources.configuration)
                        .get(0)?.language.orEmpty()
                        .lowercase() == "fr" -> R.drawable.tournament_title_fr

                    else -> R.drawable.tournament_title_en
                }
            }

        /**
         * This returns the companion itself, so ImageResources.instance.x and ImageResources.x
         * reach the same members.
         */
        val instance: LocalizedImages get() = this

        /**
         * These aliases call the properties on every invocation, so each one re-reads the locale
         * rather than keeping the value from an earlier call.
         */
        fun logo(): Int = gameLogo
        fun soloIcon(): Int = mainSoloText
        fun multiplayerIcon(): Int = mainMultiplayerText
        fun playIcon(): Int = multiPlayText
        fun rankingIcon(): Int = multiRankingText
        fun friendlyIcon(): Int = multiFriendlyText
        fun tournamentIcon(): Int = multiTournamentText
        fun quickButtonOverlay(): Int = soloQuickText
        fun continueButtonOverlay(): Int = soloContinueText
        /**
         * Despite its generic name, this returns the help popup title, not the options or profile
         * title.
         */
        fun titleImageId(): Int = popupTitleHelp
        fun statisticsTitleImage(): Int = popupTitleStats
        /**
         * This returns the tournament title image.
         */
        fun headerImage(): Int = tournamentTitle
        /**
         * This alias is a property rather than a function, so callers write shopTitle without
         * parentheses.
         */
        val shopTitle: Int get() = popupTitleShop

        /**
         * The flag drawable named by a lowercase country code, or -1 when there is none.
         */
        fun flagRes(code: String, context: Context): Int = drawableNamed(code, context)

        /**
         * The drawable named by an avatar, picture or reaction id, or -1 when there is none.
         */
        fun avatarRes(name: String, context: Context): Int = drawableNamed(name, context)

        /**
         * This gives flagRes and avatarRes one shared result rule: either a real drawable id or
         * -1, never 0.
         */
        private fun drawableNamed(name: String, context: Context): Int {
            // An empty name returns -1 at once, without asking Resources for an identifier.
            if (name.isEmpty()) return -1
            // The lookup is limited to drawables in the caller's own package and uses the name as
            // given. For example, "fr" finds a drawable named fr, while "FR" would only match a
            // drawable spelled exactly that way.
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            // getIdentifier reports "not found" as 0, and this line turns that into -1, so callers
            // only ever check for -1.
            return if (id == 0) -1 else id
        }
    }
}
