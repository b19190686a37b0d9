/*
 * Checks the limits and refusals behind the cat jobs, using the same StandInRun runs and text
 * assertions as CatJobsTest. Configs extend FAST with single limits, seeded records set the start
 * state, and each test asserts both the refusal text and what is left in the world or in the last
 * page render.
 */
package de.fenmenex.cats;

import static de.fenmenex.cats.CatJobsTest.has;
import static de.fenmenex.cats.StandInRun.FAST;
import static de.fenmenex.cats.StandInRun.cat;
import static de.fenmenex.cats.StandInRun.count;
import static de.fenmenex.cats.StandInRun.distance;
import static de.fenmenex.cats.StandInRun.entities;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: limits, OP checks, lookups, clamps, cooldowns, feeding, ownership and the page. */
class CatRulesTest {
    /**
     * Both seeded records are resting with no cooldown: Tom has id c0ffee01-… and Mia has
     * c0ffee02-….
     */
    static final String TOM = cat(1, "Tom", "Cat", "Rusty", false, 0);
    static final String MIA = cat(2, "Mia", "Kitten", "Red", false, 0);

    @Test void ownedAndActiveLimitsHoldForCommandPageAndSpawner() throws Exception {
        // Two seeded cats already fill a maxCatsOwned of 2, so the command, the page button and
        // the placed spawner block must each be refused.
        String owned = new StandInRun(FAST + ", \"maxCatsOwned\": 2").seed(TOM, MIA).play("op", "/gcat spawn cat", "/gcat", "click #OpBar #SpawnKittenSlot[0]",
            "hold FenmenexCats_SpawnerBlock", "place 1 64 1", "block 1 64 1", "entities");
        // A refused placement is cancelled and the block is left Empty.
        has(owned, "You already own 2 cats (max).", "Max cats owned (2).", "[server] placement cancelled", "[block] 1 64 1: Empty");
        assertFalse(entities(owned).contains("FenmenexCats_"), owned);
        // With maxCatsActive 1, the first kitten takes the only active slot, and every later
        // spawn, page button, placement or call of Tom is refused.
        String active = new StandInRun(FAST + ", \"maxCatsActive\": 1").seed(TOM).play("op", "/gcat spawn kitten", "/gcat spawn kitten", "/gcat", "click #OpBar #SpawnCatSlot[0]",
            "hold FenmenexCats_SpawnerBlock", "place 1 64 1", "/gcat call Tom", "entities");
        has(active, "Max 1 cats active at once.", "#CatGrid[0] #ModeBtnSlot[0] = Max Active", "Max cats active (1).", "Max 1 cats can be active at once.", "Max 1 cats active. Dismiss one first.");
        // Exactly one cat entity exists: the first kitten.
        assertEquals(1, count(entities(active), "FenmenexCats_"), active);
    }

    @Test void spawningIsForOpsOnly() throws Exception {
        String out = new StandInRun(FAST).play("/gcat spawn cat", "/gcat spawnpick cat Ghost", "/gcat preview", "/gcat", "entities");
        // The page still opens for a non-operator, but shows no operator bar, as the next line
        // checks.
        has(out, "This command is OP-only. Craft a Cat Spawner Block to get cats.", "[chat] OP-only.\n> /gcat preview\n[chat] OP-only.", "#PageTitle = My Cats  (0/5  |  Active: 0/3)");
        assertFalse(out.contains("SpawnCatSlot"), out);
        assertFalse(entities(out).contains("FenmenexCats_"), out);
    }

    @Test void catsAreFoundByIdNameOrIdPrefix() throws Exception {
        // Lookup is tried with the full id, the name in other case ("ANN" for Ann), and the id
        // prefix "c0ffee0". After the renames, the old name Tom no longer matches.
        String out = new StandInRun(FAST).seed(TOM).play("/gcat name c0ffee01-0000-4000-8000-000000000000 Ann", "/gcat name ANN Bo", "/gcat name c0ffee0 Cy", "/gcat name Tom Di");
        has(out, "Renamed Tom to 'Ann'.", "Renamed Ann to 'Bo'.", "Renamed Bo to 'Cy'.", "Cat not found: Tom");
    }

    @Test void wrongTypeOrVariantIsRefused() throws Exception {
        String out = new StandInRun(FAST).play("op", "/gcat spawn dog", "/gcat spawnpick cat Plaid", "/gcat spawnpick kitten Ghost", "entities");
        // Ghost is a cat variant but not a kitten one, so variants are checked against the table
        // of the given type.
        has(out, "Usage: /gcat spawn <cat|kitten>", "Unknown variant 'Plaid'. Use /gcat variants for list.", "Unknown variant 'Ghost'.");
        assertFalse(entities(out).contains("FenmenexCats_"), out);
    }

    @Test void configIsClamped() throws Exception {
        // maxCatsOwned 0 is raised to 1, since the second spawn is refused at 1, and maxCatsActive
        // 4 is lowered to 1.
        String out = new StandInRun(FAST + ", \"maxCatsOwned\": 0, \"maxCatsActive\": 4, \"followTeleportDistance\": 1").play("op", "/gcat spawn cat", "/gcat spawn cat", "wait 0.6", "tp 7 64 0", "wait 0.5", "/gcat", "entities");
        has(out, "You already own 1 cats (max).", "My Cats  (1/1  |  Active: 1/1)");
        // The cat stays 2 blocks from (0, 0) even though the player moved 7 away, so a
        // followTeleportDistance of 1 was raised past 7.
        assertEquals(2, distance(out, "1", 0, 0), 0.1, out);
    }

    @Test void deathCooldownKeepsTheCatAway() throws Exception {
        // A cooldown ending 100 s from now shows a remaining time in the 90s.
        long until = System.currentTimeMillis() + 100_000;
        // Tom is saved as active, yet even after the 2.5 s join delay no entity appears while the
        // cooldown runs.
        String out = new StandInRun(FAST).seed(cat(1, "Tom", "Cat", "Rusty", true, until)).play("/gcat list", "/gcat call Tom", "/gcat", "wait 2.5", "entities");
        has(out, "Tom (Cat/Rusty) - respawn in 9", "Tom is recovering (9", "#CatGrid[0] #StatusLabel = RESPAWN in 9", "#CatGrid[0] #ModeBtnSlot[0] = Cooldown");
        assertFalse(entities(out).contains("FenmenexCats_"), out);
    }

    @Test void joinBringsBackAtMostMaxActive() throws Exception {
        // Three cats are saved as active, but only two may be active; the first two in file order
        // come back.
        String out = new StandInRun(FAST + ", \"maxCatsActive\": 2").seed(cat(1, "A", "Cat", "Rusty", true, 0), cat(2, "B", "Cat", "Ghost", true, 0), cat(3, "C", "Kitten", "Red", true, 0))
            .play("wait 2.5", "entities");
        has(entities(out), "1 FenmenexCats_Cat Cat_Rusty", "2 FenmenexCats_Cat Cat_Ghost");
        assertFalse(entities(out).contains("Kitten"), out);
    }

    @Test void rawMeatHealsUpToMaxOneItemAFeed() throws Exception {
        // The mob's hit of 300 leaves 700. The first feed brings health to 900 and the second is
        // capped at 1000. Another hit of 100 leaves 900, and the later hit with an empty hand and
        // the hit with a stick both leave 900, as the trace shows.
        String out = new StandInRun(FAST).seed(TOM).play("/gcat call Tom", "mob 10 64 10", "hit 1 by 2 300", "hold Food_Beef_Raw 2", "hit 1", "hit 1", "hit 1 by 2 100", "hit 1", "hold Stick", "hit 1");
        has(out, "[server] 1 health 700/1000\n", "[server] 1 health 900/1000\n> hit 1\n", "[server] 1 health 1000/1000\n> hit 1 by 2 100\n",
            "[server] 1 health 900/1000\n> hold Stick\n[server] holding 1 x Stick\n> hit 1\n[server] 1 health 900/1000\n");
        assertEquals(3, count(out, "[particles] Hearts"), out);
    }

    @Test void onlyTheOwnersHitsAndInteractionsAreHarmlessPetting() throws Exception {
        // The operator's hit on a preview entity takes 10 health, and using it prints nothing
        // before the server stops.
        String out = new StandInRun(FAST).play("op", "/gcat preview", "hit 1", "use 1");
        has(out, "> hit 1\n[server] 1 health 990/1000\n> use 1\n[server] stopped");
    }

    @Test void pageIgnoresAnIndexThatIsGone() throws Exception {
        // The page is opened with two cats, then Mia is removed by command, so the click on slot 1
        // refers to a row that no longer exists.
        String out = new StandInRun(FAST).seed(TOM, MIA).play("/gcat", "/gcat remove Mia", "click #CatGrid[1] #ReleaseBtnSlot[0]", "wait 0.5", "/gcat list");
        assertEquals(1, count(out, "has been released."), out);
        has(out.substring(out.lastIndexOf("[page]")), "My Cats  (1/5  |  Active: 0/3)", "#CatGrid[0] #Name = Tom");
    }

    @Test void missingArgumentGivesTheUsage() throws Exception {
        has(new StandInRun(FAST).seed(TOM).play("/gcat call", "/gcat name Tom"), "Usage: /gcat call <id> - ", "Usage: /gcat name <id> <new_name> - ");
    }
}
