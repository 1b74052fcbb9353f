/*
 * Builds two Compose screens by driving the composer directly, with explicit group, node and
 * remembered-slot calls. TrackPickOverlay draws a full-screen dimmed scrim and a bordered card.
 * The card holds a header with a close button and title, a divider, and a column of track rows;
 * tapping a row reports that track's id through onSelect. Each row keeps its own focus flag, and
 * that flag changes the row's background and font weight. VideoPane wraps a PlayerView around a
 * non-null ExoPlayer, with factory, release and update blocks that are rebuilt only when their
 * inputs change. Both functions register a restart lambda that calls them again with the arguments
 * from the last pass.
 */
package space.renlenia.player.ui

import J.b_2
import R.x_2
import android.content.Context
import androidx.compose.foundation.FocusableKt
import androidx.compose.foundation.layout.e_2
import androidx.compose.foundation.r_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.w0_2
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import space.renlenia.player.data.MediaTrackChoice

/**
 * Stored once as the scrim's focus-properties block. It only passes false to e and holds no state,
 * so the single cached instance never needs rebuilding.
 */
private fun focusPropertiesConfig(focusProperties: androidx.compose.ui.focus.c_2) {
    focusProperties.e(false);
}

private fun TrackPickOverlay_isFocused(state: androidx.compose.runtime.n0_2<Boolean>): Boolean {
    return state.getValue();
}

private fun TrackPickOverlay_setFocused(state: androidx.compose.runtime.n0_2<Boolean>, value: Boolean) {
    state.setValue(value);
}

/**
 * Copies the focus event's b() value into the row's state, which sets that row's background and
 * weight on the next pass.
 */
private fun onTrackFocusChanged(state: androidx.compose.runtime.n0_2<Boolean>, it: P.z_2) {
    TrackPickOverlay_setFocused(state, it.b());
}

/**
 * Sends only the choice's id, so the caller has to match the selection by id rather than by the
 * object.
 */
private fun onTrackSelected(onSelect: (Int) -> Unit, choice: MediaTrackChoice) {
    onSelect.invoke(choice.id);
}

/**
 * Restart entry. It replays the arguments from the previous pass and ORs bit 0 into changed before
 * passing it through u_2.v.
 */
private fun TrackPickOverlay_restart(
    text: String,
    items: List<MediaTrackChoice>,
    closeLabel: String,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    changed: Int,
    composer: androidx.compose.runtime.k_2
) {
    TrackPickOverlay(text, items, closeLabel, onSelect, onClose, composer, androidx.compose.runtime.u_2.v(changed or 1));
}

private fun TrackPickOverlay(
    text: String,
    items: List<MediaTrackChoice>,
    closeLabel: String,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    composer: androidx.compose.runtime.k_2,
    changed: Int
) {
    // Each parameter owns a 3-bit slot in changed, in order: text 6, items 48, closeLabel 384,
    // onSelect 3072, onClose 24576. When the caller left a slot at 0, the composer is asked and
    // the upper value (4, 32, 256, 2048, 16384) or the lower one (2, 16, 128, 1024, 8192) is
    // merged in.
    var flags: Int = changed;
    val composer2: androidx.compose.runtime.l_2 = composer.o(-1108863122);
    if ((changed and 6) == 0) {
        flags = (if (composer2.H(text)) 4 else 2) or changed;
    }

    if ((changed and 48) == 0) {
        flags = flags or (if (composer2.k(items)) 32 else 16);
    }

    if ((changed and 384) == 0) {
        flags = flags or (if (composer2.H(closeLabel)) 256 else 128);
    }

    if ((changed and 3072) == 0) {
        flags = flags or (if (composer2.k(onSelect)) 2048 else 1024);
    }

    if ((changed and 24576) == 0) {
        flags = flags or (if (composer2.k(onClose)) 16384 else 8192);
    }

    // 9362 is 2+16+128+1024+8192, the lower value in every slot, and 9363 adds bit 0. The body is
    // skipped through s() only when all five slots hold that lower value, bit 0 is clear and q()
    // is true.
    if ((flags and 9363) == 9362 && composer2.q()) {
        composer2.s();
    } else {
        // This palette supplies every color used below: card, line, text, muted and accent.
        var palette: TapPalette = tap(composer2, 0);

        composer2.I(-649272161);
        val rememberedRequester: Any? = composer2.f();
        val empty = androidx.compose.runtime.k_2.a_2.a;
        // The value read back from the slot is used unless it equals the empty marker; in that
        // case a new requester comes from D0.b_2.f.
        var focusRequester: FocusRequester =
            (if (rememberedRequester == empty) D0.b_2.f(composer2) else rememberedRequester) as FocusRequester;
        composer2.R(false);

        // Moves onClose's slot into the callee's second slot. For example, 16384 shr 9 is 32, and
        // masking with 112 keeps it at 32.
        e.c_2.a(false, onClose, composer2, (flags shr 9) and 112, 1);
        // Moves the items slot into the first slot (32 shr 3 becomes 4), and 432 sets both bits of
        // the next two slots. Passing items lets the focus request follow the list's contents.
        RequestFocusOn(items, focusRequester, 80L, composer2, ((flags shr 3) and 14) or 432, 0);

        val baseModifier = androidx.compose.ui.i_2.a_2.a;
        val fillMaxSize = androidx.compose.foundation.layout.f_2.c;

        // Outer box filling the screen
        val boxPolicy = t.g_2.e(androidx.compose.ui.c_2.a_2.e, false);
        // Each node below (box, card, header, list) follows the same order: read the key hash and
        // locals, resolve the modifier, call p(), create through x() when O is set or call y()
        // otherwise, then apply policy, locals, key hash and modifier.
        val boxKeyHash: Int = composer2.P;
        val boxLocals: w0_2 = composer2.N();
        val boxModifier = androidx.compose.ui.h_2.c(composer2, fillMaxSize);
        val nodeConstructor = g0.g_2.a_2.b_4;
        composer2.p();
        if (composer2.O) {
            composer2.x(nodeConstructor);
        } else {
            composer2.y();
        }

        val setMeasurePolicy = g0.g_2.a_2.e;
        androidx.compose.runtime.u_2.s(setMeasurePolicy, composer2, boxPolicy);
        val setLocals = g0.g_2.a_2.d_4;
        androidx.compose.runtime.u_2.s(setLocals, composer2, boxLocals);
        val setKeyHash = g0.g_2.a_2.f;
        // The key hash is written only for a new node or when the stored value differs from the
        // current hash.
        if (composer2.O || composer2.f() != boxKeyHash) {
            B0.a_2.n(boxKeyHash, composer2, boxKeyHash, setKeyHash);
        }

        val setModifier = g0.g_2.a_2.c_4;
        androidx.compose.runtime.u_2.s(setModifier, composer2, boxModifier);

        // Dimmed scrim: closes the overlay on click and is kept out of focus traversal
        val scrimColor = R.U_2.c(2566914048L);
        val rectangle = R.V_2.a;
        val scrimModifier = androidx.compose.foundation.b_2.b(fillMaxSize, scrimColor, rectangle);
        composer2.I(-601321803);

        var noFocus: Any? = composer2.f();
        if (noFocus == empty) {
            noFocus = { focusProperties: androidx.compose.ui.focus.c_2 -> focusPropertiesConfig(focusProperties) };
            composer2.B(noFocus);
        }

        val noFocusBlock = noFocus as (androidx.compose.ui.focus.c_2) -> Unit;
        composer2.R(false);
        // The click block is onClose, so tapping anywhere outside the card dismisses the overlay.
        t.g_2.a(r_2.c(androidx.compose.ui.focus.g_2.a(scrimModifier, noFocusBlock), false, null, onClose, 7), composer2, 0);

        // Card
        val cardWidth = androidx.compose.foundation.layout.f_2.e(e_2.i(baseModifier, 28f, 0.0f, 2), 1.0f);
        val cornerRadius = 18f;
        // The clip, the background and the border all use the same 18 corner radius, so their
        // edges line up.
        val cardBackground = androidx.compose.foundation.b_2.b(O.k_2.a(cardWidth, v.f_2.a(cornerRadius)),
            palette.getCard_0d7_KjU(), rectangle);
        val lineWidth = 1f;
        val cardModifier = androidx.compose.foundation.h_2.a(cardBackground, lineWidth, palette.getLine_0d7_KjU(),
            v.f_2.a(cornerRadius));
        val columnArrangement = t.b_2.c;
        val columnAlignment = androidx.compose.ui.c_2.a_2.m;
        val cardPolicy = t.n_2.a(columnArrangement, columnAlignment, composer2, 0);
        val cardKeyHash: Int = composer2.P;
        val cardLocals: w0_2 = composer2.N();
        val cardNodeModifier = androidx.compose.ui.h_2.c(composer2, cardModifier);
        composer2.p();
        if (composer2.O) {
            composer2.x(nodeConstructor);
        } else {
            composer2.y();
        }

        androidx.compose.runtime.u_2.s(setMeasurePolicy, composer2, cardPolicy);
        androidx.compose.runtime.u_2.s(setLocals, composer2, cardLocals);
        if (composer2.O || composer2.f() != cardKeyHash) {
            B0.a_2.n(cardKeyHash, composer2, cardKeyHash, setKeyHash);
        }

        androidx.compose.runtime.u_2.s(setModifier, composer2, cardNodeModifier);

        // Header row: close button and title
        val headerWidth = androidx.compose.foundation.layout.f_2.e(baseModifier, 1.0f);
        val smallPadding = 8f;
        val largePadding = 16f;
        val headerModifier = e_2.j(headerWidth, smallPadding, smallPadding, largePadding, smallPadding);
        val rowAlignment = androidx.compose.ui.c_2.a_2.k;
        val headerPolicy = t.M_2.a(t.b_2.a, rowAlignment, composer2, 48);
        val headerKeyHash: Int = composer2.P;
        val headerLocals: w0_2 = composer2.N();
        val headerNodeModifier = androidx.compose.ui.h_2.c(composer2, headerModifier);
        composer2.p();
        if (composer2.O) {
            composer2.x(nodeConstructor);
        } else {
            composer2.y();
        }

        androidx.compose.runtime.u_2.s(setMeasurePolicy, composer2, headerPolicy);
        androidx.compose.runtime.u_2.s(setLocals, composer2, headerLocals);
        if (composer2.O || composer2.f() != headerKeyHash) {
            B0.a_2.n(headerKeyHash, composer2, headerKeyHash, setKeyHash);
        }

        androidx.compose.runtime.u_2.s(setModifier, composer2, headerNodeModifier);
        val rowScope = t.Q_2.a;
        // The close button is wired to onClose. Its slot is shifted into the callee's first slot
        // (16384 shr 12 is 4), and 196608 sets both bits of the sixth slot.
        androidx.compose.material3.M_2.a(onClose, null, false, null, null, b_2.b(-2018504085,
            { iconComposer: androidx.compose.runtime.k_2, iconChanged: Int ->
                if ((iconChanged and 3) == 2 && iconComposer.q()) {
                    iconComposer.s();
                } else {
                    androidx.compose.material3.N_2.a(y.g_2.a(), closeLabel, null, palette.getText_0d7_KjU(),
                        iconComposer, 0, 4);
                }
            }, composer2), composer2, ((flags shr 12) and 14) or 196608, 30);
        val titleColor = palette.getText_0d7_KjU();
        val bold = androidx.compose.ui.text.font.A_2.k;
        // The title takes the rest of the row's width, and (flags and 14) passes text's own slot
        // along unchanged because text is the first argument here too.
        androidx.compose.material3.l1_2.b(text, rowScope.b(true), titleColor, 0L, null, bold, null, 0L, null, null, 0L, 0,
            false, 0, 0, null, null, composer2, (flags and 14) or 196608, 0, 131032);
        composer2.R(true);

        // Divider
        t.g_2.a(androidx.compose.foundation.b_2.b(androidx.compose.foundation.layout.f_2.g(
            androidx.compose.foundation.layout.f_2.e(baseModifier, 1.0f), lineWidth), palette.getLine_0d7_KjU(), rectangle),
            composer2, 0);

        // Scrollable list of tracks
        val listModifier = androidx.compose.foundation.U_2.e(
            androidx.compose.foundation.layout.f_2.i(baseModifier, 0.0f, 360f, 1),
            androidx.compose.foundation.U_2.d(composer2));
        val listPolicy = t.n_2.a(columnArrangement, columnAlignment, composer2, 0);
        val listKeyHash: Int = composer2.P;
        val listLocals: w0_2 = composer2.N();
        val listNodeModifier = androidx.compose.ui.h_2.c(composer2, listModifier);
        composer2.p();
        if (composer2.O) {
            composer2.x(nodeConstructor);
        } else {
            composer2.y();
        }

        androidx.compose.runtime.u_2.s(setMeasurePolicy, composer2, listPolicy);
        androidx.compose.runtime.u_2.s(setLocals, composer2, listLocals);
        if (composer2.O || composer2.f() != listKeyHash) {
            B0.a_2.n(listKeyHash, composer2, listKeyHash, setKeyHash);
        }

        androidx.compose.runtime.u_2.s(setModifier, composer2, listNodeModifier);

        composer2.I(-736544967);
        // With an empty list, a single muted placeholder is shown and the loop below emits no
        // rows.
        if (items.isEmpty()) {
            androidx.compose.material3.l1_2.b("—", e_2.g(baseModifier, largePadding), palette.getMuted_0d7_KjU(), 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer2, 54, 0, 131064);
        }

        composer2.R(false);

        composer2.I(-736536360);
        items.forEachIndexed { index, choice ->
            val id = choice.id;
            composer2.I(-205944954);
            // The focus flag is recreated whenever the id at this position changes, so a different
            // track that lands on the same index starts out unfocused.
            val idChanged = composer2.h(id);
            var focusedState: Any? = composer2.f();
            if (idChanged || focusedState == empty) {
                focusedState = T0_2.i(false, T0_2.b);
                composer2.B(focusedState);
            }

            val isFocused = focusedState as androidx.compose.runtime.n0_2<Boolean>;
            composer2.R(false);

            val name = choice.name;
            val textColor = if (choice.selected) x_2.c else palette.getText_0d7_KjU();
            // Plain weight A_2.i is used only when the row is neither selected nor focused;
            // otherwise the row uses the title's bold weight.
            val weight = if (!choice.selected && !TrackPickOverlay_isFocused(isFocused))
                androidx.compose.ui.text.font.A_2.i else androidx.compose.ui.text.font.A_2.k;
            val rowWidth = androidx.compose.foundation.layout.f_2.e(baseModifier, 1.0f);
            // The first entry receives the initial focus
            val requesterModifier = if (index == 0) {
                androidx.compose.ui.focus.h_2.a(baseModifier, focusRequester)
            } else {
                baseModifier
            };
            val rowModifier = rowWidth.then(requesterModifier);

            composer2.I(-205928904);
            val stateChanged = composer2.H(isFocused);
            var focusListener: Any? = composer2.f();
            if (stateChanged || focusListener == empty) {
                focusListener = { focusState: P.z_2 -> onTrackFocusChanged(isFocused, focusState) };
                composer2.B(focusListener);
            }

            val onFocusChanged = focusListener as (P.z_2) -> Unit;
            composer2.R(false);

            // Background priority runs focused, then selected, then neither. A focused row gets
            // the full accent, a selected but unfocused row gets the accent at 0.35, and any other
            // row gets x_2.f.
            val rowBackground = androidx.compose.foundation.b_2.b(
                FocusableKt.b(androidx.compose.ui.focus.a_2.a(rowModifier, onFocusChanged), false, 3),
                if (TrackPickOverlay_isFocused(isFocused)) palette.getAccent_0d7_KjU()
                else if (choice.selected) x_2.c(palette.getAccent_0d7_KjU(), 0.35f) else x_2.f, rectangle);

            composer2.I(-205914450);
            // The click block is rebuilt when onSelect's slot holds 2048 or when H reports a
            // change for this choice, so the block always forwards the current choice.
            val selectChanged = ((flags and 7168) == 2048) or composer2.H(choice);
            var clickHandler: Any? = composer2.f();
            if (selectChanged || clickHandler == empty) {
                clickHandler = { onTrackSelected(onSelect, choice) };
                composer2.B(clickHandler);
            }

            val onClick = clickHandler as () -> Unit;
            composer2.R(false);

            androidx.compose.material3.l1_2.b(name, e_2.h(r_2.c(rowBackground, false, null, onClick, 7), cornerRadius, 14f),
                textColor, 0L, null, weight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer2, 0, 0, 131032);
        }
        // Closes the loop group, then the list, card and box nodes in reverse order of opening;
        // the header node was already closed after the title.
        composer2.R(false);
        composer2.R(true);
        composer2.R(true);
        composer2.R(true);
    }

    // The restart lambda passes on the original changed value, not the computed flags.
    val scope = composer2.T();
    if (scope != null) {
        scope.d = { restartComposer: androidx.compose.runtime.k_2, _: Int ->
            TrackPickOverlay_restart(text, items, closeLabel, onSelect, onClose, changed, restartComposer)
        };
    }
}

private fun VideoPane(
    player: ExoPlayer?,
    mode: Int,
    tag: String?,
    active: Boolean,
    onTap: (() -> Unit)?,
    modifier: androidx.compose.ui.i_2?,
    composer: androidx.compose.runtime.k_2,
    changed: Int,
    defaults: Int
) {
    // Bits in defaults mark arguments left at their defaults: 1 player, 2 mode, 4 tag, 8 active,
    // 16 onTap, 32 modifier. A defaulted slot is filled with both of its bits without asking the
    // composer.
    var flags: Int = changed;
    val composer2: androidx.compose.runtime.l_2 = composer.o(-2092804890);
    if ((defaults and 1) != 0) {
        flags = changed or 6;
    } else if ((changed and 6) == 0) {
        flags = (if (composer2.k(player)) 4 else 2) or changed;
    }

    if ((defaults and 2) != 0) {
        flags = flags or 48;
    } else if ((changed and 48) == 0) {
        flags = flags or (if (composer2.h(mode)) 32 else 16);
    }

    val tagDefault = defaults and 4;
    var paneTag: String? = tag;
    if (tagDefault != 0) {
        flags = flags or 384;
    } else if ((changed and 384) == 0) {
        flags = flags or (if (composer2.H(tag)) 256 else 128);
    }

    val onTapDefault = defaults and 16;
    var paneOnTap: (() -> Unit)? = onTap;
    if (onTapDefault != 0) {
        flags = flags or 24576;
    } else if ((changed and 24576) == 0) {
        flags = flags or (if (composer2.k(onTap)) 16384 else 8192);
    }

    val modifierDefault = defaults and 32;
    var paneModifier: androidx.compose.ui.i_2? = modifier;
    if (modifierDefault != 0) {
        flags = flags or 196608;
    } else if ((changed and 196608) == 0) {
        flags = flags or (if (composer2.H(modifier)) 131072 else 65536);
    }

    var paneActive: Boolean = active;
    // 73874 is 2+16+128+8192+65536, the lower value in the player, mode, tag, onTap and modifier
    // slots, and 73875 adds bit 0. Only that combination together with q() skips the body.
    if ((flags and 73875) == 73874 && composer2.q()) {
        composer2.s();
    } else {
        if (tagDefault != 0) {
            paneTag = "";
        }

        // When bit 8 of defaults is set, active falls back to false.
        paneActive = if ((defaults and 8) != 0) false else paneActive;
        val empty = androidx.compose.runtime.k_2.a_2.a;
        // A defaulted onTap becomes a no-op lambda that is stored once and reused on later passes.
        if (onTapDefault != 0) {
            composer2.I(2010548295);
            var defaultTap: Any? = composer2.f();
            if (defaultTap == empty) {
                defaultTap = { };
                composer2.B(defaultTap);
            }

            paneOnTap = defaultTap as () -> Unit;
            composer2.R(false);
        }

        if (modifierDefault != 0) {
            paneModifier = androidx.compose.ui.i_2.a_2.a;
        }

        // When player is null, nothing is emitted, but the restart lambda below is still
        // registered.
        if (player != null) {
            val viewModifier = paneModifier!!.then(androidx.compose.foundation.layout.f_2.c);

            composer2.I(2010553115);
            val tapChanged = ((flags and 57344) == 16384) or composer2.k(player);
            val modeBits = flags and 112;
            val tagBits = flags and 896;
            // The factory is rebuilt when onTap's slot holds 16384, when k reports a change for
            // the player, or when mode or tag hold their upper values (32 or 256). Because it
            // captures all four values, a change in any of them needs a new block.
            val factoryChanged = tapChanged or (modeBits == 32) or (tagBits == 256);
            var factory: Any? = composer2.f();
            if (factoryChanged || factory == empty) {
                val factoryOnTap = paneOnTap;
                val factoryTag = paneTag;
                factory = { context: Context ->
                    `VideoPane$lambda$605$lambda$604`(factoryOnTap, player, mode, factoryTag, context)
                };
                composer2.B(factory);
            }

            val factoryBlock = factory as (Context) -> PlayerView;
            composer2.R(false);

            composer2.I(2010604159);
            // The release block depends only on the tag, so it is rebuilt only when the tag slot
            // holds 256.
            val releaseChanged = tagBits == 256;
            var release: Any? = composer2.f();
            if (releaseChanged || release == empty) {
                release = z0_2(1, paneTag);
                composer2.B(release);
            }

            val releaseBlock = release as (PlayerView) -> Unit;
            composer2.R(false);

            composer2.I(2010595437);
            // The update block captures only player and mode, so only those two values trigger a
            // rebuild.
            val updateChanged = composer2.k(player) or (modeBits == 32);
            var update: Any? = composer2.f();
            if (updateChanged || update == empty) {
                update = { view: PlayerView -> `VideoPane$lambda$609$lambda$608`(player, mode, view) };
                composer2.B(update);
            }

            val updateBlock = update as (PlayerView) -> Unit;
            composer2.R(false);
            androidx.compose.ui.viewinterop.e_2.a(factoryBlock, viewModifier, null, releaseBlock, updateBlock, composer2, 0);
        }
    }

    val scope = composer2.T();
    if (scope != null) {
        // The restart lambda captures the values after defaults were applied, but it also passes
        // the original defaults, so those defaults are applied again on the next pass.
        val restartTag = paneTag;
        val restartActive = paneActive;
        val restartOnTap = paneOnTap;
        val restartModifier = paneModifier;
        scope.d = { restartComposer: androidx.compose.runtime.k_2, restartChanged: Int ->
            `VideoPane$lambda$610`(player, mode, restartTag, restartActive, restartOnTap, restartModifier, changed,
                defaults, restartComposer, restartChanged)
        };
    }
}
