/*
 * Drives each player-facing job of the cat plug-in end to end: every test builds a StandInRun
 * (FAST timings, or no config at all), optionally seeds saved cats, and types console lines into a
 * fresh server process. Assertions then run only on the captured text. has checks for substrings,
 * count tallies repeats, entities cuts out the last entity listing, and distance measures an
 * entity's ground distance from a point. Because `play` returns only after the process has quit,
 * any file read afterwards shows what the plug-in saved on shutdown.
 */
package de.fenmenex.cats;

import static de.fenmenex.cats.StandInRun.FAST;
import static de.fenmenex.cats.StandInRun.cat;
import static de.fenmenex.cats.StandInRun.count;
import static de.fenmenex.cats.StandInRun.distance;
import static de.fenmenex.cats.StandInRun.entities;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test a job, each through the plug-in as the stand-in server loads and joins it. */
class CatJobsTest {
    /**
     * Checks the texts one by one and stops at the first one missing. The failure message quotes
     * that text and the whole output, so a failing run shows its full log.
     */
    static void has(String out, String... texts) { for (String t : texts) assertTrue(out.contains(t), "missing «" + t + "» in\n" + out); }

    @Test void loadWritesTheConfigAndShutdownSaves() throws Exception {
        // A null config writes no config.json, so the values checked below (5 and 50) are the ones
        // the plug-in writes itself on load.
        StandInRun r = new StandInRun(null);
        // The "op" line is needed because spawning is refused to non-operators (see
        // CatRulesTest.spawningIsForOpsOnly).
        has(r.play("op", "/gcat spawn cat"), "[server] loaded Fenmenex_FenmenexCats 3.0.0", "has appeared");
        has(Files.readString(r.data().resolve("config.json")), "\"maxCatsOwned\": 5", "\"followTeleportDistance\": 50");
        // The player file is read after the process has stopped, so it holds what was saved at
        // shutdown, with the spawned cat still marked active.
        has(r.playerFile(), "\"type\": \"Cat\"", "\"isActive\": true");
    }

    @Test void gcatOpensThePage() throws Exception {
        // FAST sets no limits, so the title's 5 owned and 3 active come from the defaults.
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "/gcat");
        has(out, "#PageTitle = My Cats  (1/5  |  Active: 1/3)", "#OpBar #SpawnCatSlot[0] = + Spawn Cat (OP)  (button)", "#OpBar #SpawnKittenSlot[0] = + Spawn Kitten (OP)  (button)",
            "#CatGrid[0] #TypeLabel = Cat - ", "#CatGrid[0] #StatusLabel = ACTIVE", "#CatGrid[0] #ComeBtnSlot[0] = Come  (button)",
            "#CatGrid[0] #ModeBtnSlot[0] = Dismiss  (button)", "#CatGrid[0] #ReleaseBtnSlot[0] = Release  (button)");
    }

    @Test void pageButtonsActAndReopenThePage() throws Exception {
        // The sequence is: spawn a cat, spawn a kitten, press the mode button twice on slot 0
        // (dismiss, then call back), move the player, call slot 1 with Come, list the entities,
        // then release slot 0.
        String out = new StandInRun(FAST).play("op", "/gcat", "click #OpBar #SpawnCatSlot[0]", "wait 0.5", "click #OpBar #SpawnKittenSlot[0]", "wait 0.5",
            "click #CatGrid[0] #ModeBtnSlot[0]", "wait 0.5", "click #CatGrid[0] #ModeBtnSlot[0]", "wait 0.5",
            "tp 10 64 0", "click #CatGrid[1] #ComeBtnSlot[0]", "wait 0.5", "entities", "click #CatGrid[0] #ReleaseBtnSlot[0]", "wait 0.5");
        // Only the part before the first click is searched, so this is the page as opened with no
        // cats.
        has(out.substring(0, out.indexOf("> click")), "#CatGrid = No cats yet. Place a Cat Spawner Block.");
        has(out, "#CatGrid[1] #TypeLabel = Kitten - ", " dismissed.", " called!", " has been released.", "My Cats  (1/5  |  Active: 1/3)");
        // Seven renders are the first /gcat plus one for each of the six clicks, so every button
        // reopens the page.
        assertEquals(7, count(out, "[page] CatManagePage"), out);
        // The entity listed as 1 must stand 2 blocks (±0.1) from the player's new ground point
        // (10, 0). Only x and z are compared.
        assertEquals(2, distance(out, "1", 10, 0), 0.1, out);
        // The last render comes after releasing slot 0: one cat is owned and the kitten has moved
        // up into slot 0.
        has(out.substring(out.lastIndexOf("[page]")), "My Cats  (1/5  |  Active: 1/3)", "#CatGrid[0] #TypeLabel = Kitten - ");
    }

    @Test void spawnMakesACatOrAKitten() throws Exception {
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "/gcat spawn kitten", "entities");
        // Entities are numbered in spawn order, so the cat is 1 and the kitten is 2.
        has(out, "Your new Cat '", "Your new Kitten '", "\n  1 FenmenexCats_Cat Cat_", "\n  2 FenmenexCats_Kitten Kitten_");
    }

    @Test void spawnpickTakesTheVariant() throws Exception {
        // The variant is typed in lower case but shown as "Tricolor", so variant names are matched
        // regardless of case.
        has(new StandInRun(FAST).play("op", "/gcat spawnpick kitten tricolor", "entities"), "Spawned Kitten '", "(Tricolor)", "\n  1 FenmenexCats_Kitten Kitten_Tricolor at");
    }

    @Test void variantsListsBothTables() throws Exception {
        // No "op" line is typed, so listing the variants is open to every player.
        has(new StandInRun(FAST).play("/gcat variants"), "Cat variants (11):", "Brown, Chestnut, Tawny", "Kitten variants (10):", "Caramel, Tricolor, Chocolate");
    }

    @Test void previewShowsEveryVariantUntilClearedOrTimedOut() throws Exception {
        // Preview works as a toggle: the first call shows the variants, the second clears them,
        // and the third shows them again and is left to time out after FAST's
        // previewDurationSeconds of 2, hence the wait of 2.5.
        String out = new StandInRun(FAST).play("op", "/gcat preview", "entities", "/gcat preview", "entities", "/gcat preview", "wait 2.5", "entities");
        // The preview's own numbering reaches 21, which is 11 cat variants plus 10 kitten
        // variants.
        has(out, "  21. Cat_Ghost", "Preview cleared.", "Preview auto-cleared after 2s.");
        // Only the first listing is taken while a preview is up, so the output holds exactly one
        // listing's worth of each type.
        assertEquals(11, count(out, "FenmenexCats_Cat Cat_"), out);
        assertEquals(10, count(out, "FenmenexCats_Kitten Kitten_"), out);
        assertFalse(entities(out).contains("FenmenexCats_"), out);
    }

    @Test void listShowsEachCatsState() throws Exception {
        // Both seeded cats are saved as resting with no cooldown, so only Tom, called here, shows
        // as active.
        String out = new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Amber", false, 0), cat(2, "Mia", "Kitten", "Red", false, 0)).play("/gcat call Tom", "/gcat list");
        // The bracketed id is the first eight characters of the seeded id c0ffee0n-….
        has(out, "Your cats (2/5, active 1/3):", "[c0ffee01] Tom (Cat/Amber) - active", "[c0ffee02] Mia (Kitten/Red) - resting");
    }

    @Test void comeBringsTheCatsBesideTheOwner() throws Exception {
        // 20 blocks is below the default followTeleportDistance of 50, so the follow check alone
        // would not move the cat. Only /gcat come brings it to 2 blocks from (20, 0).
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "tp 20 64 0", "/gcat come", "entities");
        has(out, "1 cat(s) came to you.");
        assertEquals(2, distance(out, "1", 20, 0), 0.1, out);
    }

    @Test void callSpawnsADismissedCat() throws Exception {
        String out = new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Rusty", false, 0)).play("/gcat call Tom", "entities");
        has(out, "Tom called!");
        // A seeded cat has no entity until it is called, which the next test relies on too.
        has(entities(out), "1 FenmenexCats_Cat Cat_Rusty");
    }

    @Test void dismissTakesTheCatAway() throws Exception {
        String out = new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Rusty", false, 0)).play("/gcat call Tom", "/gcat dismiss Tom", "entities", "/gcat list");
        has(out, "Tom dismissed.", "Tom (Cat/Rusty) - resting");
        assertFalse(entities(out).contains("FenmenexCats_"), out);
    }

    @Test void nameRenamesTheCat() throws Exception {
        String out = new StandInRun(FAST).seed(cat(1, "Tom", "Kitten", "Red", false, 0)).play("/gcat name Tom Biscuit", "/gcat list");
        has(out, "Renamed Tom to 'Biscuit'.", "] Biscuit (Kitten/Red)");
    }

    @Test void removeReleasesTheCatForGood() throws Exception {
        StandInRun r = new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Rusty", false, 0));
        // Calling Tom first gives him an entity, so remove must take both the entity and the saved
        // record.
        String out = r.play("/gcat call Tom", "/gcat remove Tom", "entities", "/gcat list");
        has(out, "Tom has been released.", "You have no cats.");
        assertFalse(entities(out).contains("FenmenexCats_"), out);
        // The file is read after shutdown, so the released cat is gone from the saved data as
        // well.
        assertFalse(r.playerFile().contains("Tom"));
    }

    @Test void statusCountsPlayersAndCats() throws Exception {
        // Two cats are owned and only Mia is called, which gives 1/2 active.
        has(new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Rusty", false, 0), cat(2, "Mia", "Kitten", "Red", false, 0)).play("/gcat call Mia", "/gcat status"),
            "FenmenexCats v2.0.0 - 1 players, 1/2 cats active.");
    }

    @Test void placedSpawnerBlockTurnsIntoACat() throws Exception {
        // The spawner block is held and placed like any item. The block is then read back and the
        // entities are listed.
        String out = new StandInRun(FAST).play("hold FenmenexCats_SpawnerBlock", "place 4 64 4", "block 4 64 4", "entities");
        // After the cat appears, the placed block reads Empty, meaning the spawner was taken away.
        has(out, "[server] placed FenmenexCats_SpawnerBlock at 4 64 4", "has appeared! [", "[block] 4 64 4: Empty");
        // The cat stands at the centre of the block column, at 4.5, 4.5.
        assertEquals(0, distance(out, "1", 4.5, 4.5), 0.1, out);
    }

    @Test void activeCatsComeBackAfterJoin() throws Exception {
        // Tom is saved as active and Mia as resting, both with no cooldown.
        StandInRun r = new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Ghost", true, 0), cat(2, "Mia", "Kitten", "Fawn", false, 0));
        String out = r.play("entities", "wait 2.5", "entities");
        // The listing taken right after joining has no cats, so the restore comes later, within
        // the 2.5 s wait.
        assertFalse(out.substring(0, out.indexOf("> wait")).contains("FenmenexCats_"), out);
        has(entities(out), "1 FenmenexCats_Cat Cat_Ghost");
        assertFalse(entities(out).contains("Kitten"), out);
    }

    @Test void farCatIsPutBesideItsOwner() throws Exception {
        // 80 blocks is beyond the default followTeleportDistance of 50. The 0.5 s wait covers more
        // than one 200 ms follow check of FAST.
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "tp 80 64 0", "wait 0.5", "entities");
        assertEquals(2, distance(out, "1", 80, 0), 0.1, out);
        has(entities(out), "target me");
    }

    @Test void lowHealthMeowsAndDeathStartsTheCooldown() throws Exception {
        // From 1000 health, a hit of 990 leaves 10, a hit of 5 leaves 5, and a further 5 brings it
        // to 0, which is the death.
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "mob 10 64 10", "hit 1 by 2 990", "wait 0.5", "hit 1 by 2 5", "wait 0.5",
            "hit 1 by 2 5", "wait 0.5", "entities", "/gcat list");
        // Exactly one meow is heard across the whole run, even though two hits leave the cat low
        // on health.
        assertEquals(1, count(out, "[sound] SFX_FenmenexCat_Meow"), out);
        // The 300 s cooldown has barely started when the list runs, so it shows a remaining time
        // in the 290s.
        has(out, " has fallen! Cooldown: 300s.", " - respawn in 29");
        assertFalse(entities(out).contains("FenmenexCats_"), out);
    }

    @Test void catsDefendTheirOwnerThenReturn() throws Exception {
        // "mob" with no coordinates puts the mob where the player stands; the listing shows it at
        // (0, 64, 0), and the hit particles appear there too.
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "mob", "hit me by 2 30", "wait 0.5", "entities");
        has(out, "[sound] SFX_FenmenexCat_Hiss", "[particles] Impact_Sword_Basic at (0.0, 64.8, 0.0)");
        has(entities(out), "FenmenexCats_Cat", "target 2", "\n  2 StandIn_Hostile - at (0.0, 64.0, 0.0) health ");
        // No entity may still show full 100/100 health with no target, so the mob must have been
        // damaged.
        assertFalse(entities(out).contains("health 100/100 target -"), out);
        // Here the mob stands 20, 20 away. After 3 s, beyond FAST's combatTimeoutSeconds of 2, the
        // cat targets its owner again.
        has(entities(new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "mob 20 64 20", "hit me by 2 30", "wait 3", "entities")), "1 FenmenexCats_Cat", "target me");
    }

    @Test void catDefendsItself() throws Exception {
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "mob 10 64 10", "hit 1 by 2 5", "entities");
        // The mob's hit of 5 does land (995/1000); the cat answers with a hiss and targets the
        // mob, entity 2.
        has(out, "[sound] SFX_FenmenexCat_Hiss", "[server] 1 health 995/1000");
        has(entities(out), "target 2");
    }

    @Test void ownerHitPetsWithoutDamage() throws Exception {
        // "hit 1" with no "by" is the player's own hit, so the owner's blow costs no health.
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "hit 1");
        has(out, "[particles] Hearts at", "[sound] SFX_FenmenexCat_Purr at", "[server] 1 health 1000/1000");
    }

    @Test void interactingRunsThePetOrFeedAction() throws Exception {
        has(new StandInRun(FAST).play("op", "/gcat spawn kitten", "use 1"), "[particles] Hearts at", "[sound] SFX_FenmenexCat_Purr at");
    }

    @Test void catsMeowNearPlayersAndHissInCombat() throws Exception {
        // With FAST's hiss interval of 300–600 ms, the 1.8 s wait gives room for at least two
        // hisses before the listing. The later 4.5 s wait is for the meow.
        String out = new StandInRun(FAST).play("op", "/gcat spawn cat", "wait 0.6", "mob 10 64 10", "hit 1 by 2 1", "wait 1.8", "entities", "wait 4.5");
        assertTrue(count(out.substring(0, out.indexOf("[entities]")), "SFX_FenmenexCat_Hiss") >= 2, out);
        has(out, "[sound] SFX_FenmenexCat_Meow");
    }

    @Test void catsAreSavedAndComeBackAfterARestart() throws Exception {
        StandInRun r = new StandInRun(FAST);
        // This first play ends with the process quitting, which saves the cat.
        r.play("op", "/gcat spawnpick cat Mahogany");
        has(r.playerFile(), "\"type\": \"Cat\"", "\"variant\": \"Mahogany\"", "\"isActive\": true");
        // The second play uses the same run folder, so it is a restart that reads the saved file.
        // The list runs at once, before the delayed restore seen in activeCatsComeBackAfterJoin,
        // and shows the cat as offline.
        has(r.play("/gcat list"), "(Cat/Mahogany) - offline");
    }
}
