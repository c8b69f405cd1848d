/*
 * Holds the flower scene's settings on top of the inherited landscape settings, loading them from
 * SharedPreferences, writing them back, and resetting them to resource defaults. Each method calls
 * its superclass version first. In loadCustom, each lockable setting has a flag read from a
 * boolean resource: a locked setting ignores the stored preference and takes its resource default,
 * and saveCustom then skips its key. The flags are set only by loadCustom, so before a load they
 * are all false and saveCustom writes every key. loadDefaults follows a separate rule based on the
 * control names listed in the freeControls string resource.
 */
package com.fenrovo.flowers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrovo.landscapewallpaper.LandscapeSettings;
import com.fenrovo.opengl.R;

public class FlowerSettings extends LandscapeSettings {
    /**
     * Each value field is filled by loadCustom, either from its preference key or, when its locked
     * flag is set, from the matching resource default.
     */
    public int flowerModels;
    public int maxDistance;
    public int flowerSize;
    /**
     * Has no locked flag: loadCustom always reads "particle_size" with a hard-coded fallback of
     * 30, saveCustom always writes it, and loadDefaults never resets it.
     */
    public int particleSize;
    public int flowerCount;
    public int flowerRowCount;
    public int groundAngle;
    public int groundLevel;
    public int grassRowCount;
    public boolean showGrass;
    public int backgroundModel;
    public boolean showBackground;
    public int backgroundDistance;
    public int particleCount;

    /**
     * Lockable like the values above, but loadDefaults has no entry for it, so a reset leaves it
     * unchanged.
     */
    public boolean randomFlowerOrder;

    // locked values
    public boolean lockedFlowerModels;
    /**
     * These come only from resources, never from preferences, and saveCustom does not store them,
     * so only the resource values control them.
     */
    public boolean lockedMaxDistance;
    public boolean lockedFlowerSize;
    public boolean lockedParticleCount;
    public boolean lockedFlowerCount;
    public boolean lockedFlowerRowCount;
    public boolean lockedRandomFlowerOrder;
    public boolean lockedGroundAngle;
    public boolean lockedGroundLevel;
    public boolean lockedGrassRowCount;
    public boolean lockedShowGrass;
    public boolean lockedBackgroundModel;
    public boolean lockedShowBackground;
    public boolean lockedBackgroundDistance;

    /**
     * Only passes the context up; every resource lookup here goes through the inherited context
     * field.
     */
    public FlowerSettings(Context context) {
        super(context);
    }

    /**
     * All locked flags are read before any value because each value branch below tests its flag;
     * reading a flag after its value would use a stale or default false flag.
     */
    public void loadCustom(SharedPreferences sharedPreferences) {
        super.loadCustom(sharedPreferences);
        this.lockedFlowerModels = context.getResources().getBoolean(R.bool.LockedFlowerModels);
        this.lockedFlowerRowCount = context.getResources().getBoolean(R.bool.LockedFlowerRowCount);
        this.lockedFlowerCount = context.getResources().getBoolean(R.bool.LockedFlowerCount);
        this.lockedFlowerSize = context.getResources().getBoolean(R.bool.LockedFlowerSize);
        this.lockedMaxDistance = context.getResources().getBoolean(R.bool.LockedMaxDistance);
        this.lockedGroundAngle = context.getResources().getBoolean(R.bool.LockedGroundAngle);
        this.lockedGroundLevel = context.getResources().getBoolean(R.bool.LockedGroundLevel);
        this.lockedShowGrass = context.getResources().getBoolean(R.bool.LockedShowGrass);
        this.lockedGrassRowCount = context.getResources().getBoolean(R.bool.LockedGrassRowCount);
        this.lockedBackgroundModel = context.getResources().getBoolean(R.bool.LockedBackgroundModel);
        this.lockedShowBackground = context.getResources().getBoolean(R.bool.LockedShowBackground);
        this.lockedBackgroundDistance = context.getResources().getBoolean(R.bool.LockedBackgroundDistance);
        this.lockedRandomFlowerOrder = context.getResources().getBoolean(R.bool.LockedRandomFlowerOrder);
        this.lockedParticleCount = context.getResources().getBoolean(R.bool.LockedParticleCount);

        // When unlocked, the stored value wins, and the resource default is used only if the key
        // is absent; a key stored with a different type makes SharedPreferences throw
        // ClassCastException.
        if (!lockedFlowerModels)
            this.flowerModels = sharedPreferences.getInt("flower_models", context.getResources().getInteger(R.integer.FlowerModelsDefault));
        else
            this.flowerModels = context.getResources().getInteger(R.integer.FlowerModelsDefault);

        // Example: with LockedFlowerSize true, a stored flower_size of 80 is ignored and
        // flowerSize becomes FlowerSizeDefault; with it false, flowerSize becomes 80.
        if (!lockedFlowerSize)
            this.flowerSize = sharedPreferences.getInt("flower_size", context.getResources().getInteger(R.integer.FlowerSizeDefault));
        else
            this.flowerSize = context.getResources().getInteger(R.integer.FlowerSizeDefault);

        // Unlike its neighbours, this value has no resource default or lock, so 30 applies
        // whenever the key was never saved.
        this.particleSize = sharedPreferences.getInt("particle_size", 30);

        if (!lockedFlowerCount)
            this.flowerCount = sharedPreferences.getInt("flower_count", context.getResources().getInteger(R.integer.FlowerCountDefault));
        else
            this.flowerCount = context.getResources().getInteger(R.integer.FlowerCountDefault);

        if (!lockedFlowerRowCount)
            this.flowerRowCount = sharedPreferences.getInt("flower_row_count", context.getResources().getInteger(R.integer.FlowerRowCountDefault));
        else
            this.flowerRowCount = context.getResources().getInteger(R.integer.FlowerRowCountDefault);

        // Booleans follow the same lock rule, but they use getBoolean and the boolean default
        // resources.
        if (!lockedRandomFlowerOrder)
            this.randomFlowerOrder = sharedPreferences.getBoolean("random_flower_order", context.getResources().getBoolean(R.bool.RandomFlowerOrderDefault));
        else
            this.randomFlowerOrder = context.getResources().getBoolean(R.bool.RandomFlowerOrderDefault);

        if (!lockedMaxDistance)
            this.maxDistance = sharedPreferences.getInt("max_distance", context.getResources().getInteger(R.integer.MaxDistanceDefault));
        else
            this.maxDistance = context.getResources().getInteger(R.integer.MaxDistanceDefault);

        if (!lockedGroundLevel)
            this.groundLevel = sharedPreferences.getInt("ground_level", context.getResources().getInteger(R.integer.GroundLevelDefault));
        else
            this.groundLevel = context.getResources().getInteger(R.integer.GroundLevelDefault);

        if (!lockedGroundAngle)
            this.groundAngle = sharedPreferences.getInt("ground_angle", context.getResources().getInteger(R.integer.GroundAngleDefault));
        else
            this.groundAngle = context.getResources().getInteger(R.integer.GroundAngleDefault);

        if (!lockedGrassRowCount)
            this.grassRowCount = sharedPreferences.getInt("grass_row_count", context.getResources().getInteger(R.integer.GrassRowCountDefault));
        else
            this.grassRowCount = context.getResources().getInteger(R.integer.GrassRowCountDefault);

        if (!lockedShowGrass)
            this.showGrass = sharedPreferences.getBoolean("show_grass", context.getResources().getBoolean(R.bool.ShowGrassDefault));
        else
            this.showGrass = context.getResources().getBoolean(R.bool.ShowGrassDefault);

        if (!lockedBackgroundModel)
            this.backgroundModel = sharedPreferences.getInt("background_model", context.getResources().getInteger(R.integer.BackgroundModelDefault));
        else
            this.backgroundModel = context.getResources().getInteger(R.integer.BackgroundModelDefault);

        if (!lockedShowBackground)
            this.showBackground = sharedPreferences.getBoolean("show_background", context.getResources().getBoolean(R.bool.ShowBackgroundDefault));
        else
            this.showBackground = context.getResources().getBoolean(R.bool.ShowBackgroundDefault);

        if (!lockedBackgroundDistance)
            this.backgroundDistance = sharedPreferences.getInt("background_distance", context.getResources().getInteger(R.integer.BackgroundDistanceDefault));
        else
            this.backgroundDistance = context.getResources().getInteger(R.integer.BackgroundDistanceDefault);

        if (!lockedParticleCount)
            this.particleCount = sharedPreferences.getInt("particle_count", context.getResources().getInteger(R.integer.ParticleCountDefault));
        else
            this.particleCount = context.getResources().getInteger(R.integer.ParticleCountDefault);
    }

    /**
     * Puts values into the caller's editor without committing; they persist only once the caller
     * applies or commits it.
     */
    public void saveCustom(SharedPreferences.Editor editor) {
        super.saveCustom(editor);

        // A locked key is skipped, so any value saved under it earlier stays in the preferences,
        // although loadCustom ignores that value while the lock holds.
        if (!lockedFlowerModels) editor.putInt("flower_models", this.flowerModels);
        if (!lockedFlowerCount) editor.putInt("flower_count", this.flowerCount);
        if (!lockedFlowerRowCount) editor.putInt("flower_row_count", this.flowerRowCount);
        // Written unconditionally because particleSize has no lock.
        editor.putInt("particle_size", this.particleSize);
        if (!lockedFlowerSize) editor.putInt("flower_size", this.flowerSize);
        if (!lockedGroundLevel) editor.putInt("ground_level", this.groundLevel);
        if (!lockedRandomFlowerOrder)
            editor.putBoolean("random_flower_order", this.randomFlowerOrder);
        if (!lockedGrassRowCount) editor.putInt("grass_row_count", this.grassRowCount);
        if (!lockedShowGrass) editor.putBoolean("show_grass", this.showGrass);
        if (!lockedBackgroundModel) editor.putInt("background_model", this.backgroundModel);
        if (!lockedShowBackground) editor.putBoolean("show_background", this.showBackground);
        if (!lockedGroundAngle) editor.putInt("ground_angle", this.groundAngle);
        if (!lockedMaxDistance) editor.putInt("max_distance", this.maxDistance);
        if (!lockedBackgroundDistance)
            editor.putInt("background_distance", this.backgroundDistance);
        if (!lockedParticleCount) editor.putInt("particle_count", this.particleCount);
    }

    /**
     * After the superclass reset, each setting whose control name does not appear in freeControls
     * goes back to its resource default, and listed settings keep their current values. The locked
     * flags play no part here.
     */
    public void loadDefaults() {
        super.loadDefaults();

        // Example: if freeControls contains "sbFlowerSize" but not "sbFlowerModels", flowerSize
        // keeps its value while flowerModels becomes FlowerModelsDefault. The test is a plain
        // substring search on the whole string, so the names need no separator. The resource
        // string is fetched again for every check.
        if (!context.getResources().getString(R.string.freeControls).contains("spnFlowerModels"))
            this.flowerModels = context.getResources().getInteger(R.integer.FlowerModelsDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbMaxDistance"))
            this.maxDistance = context.getResources().getInteger(R.integer.MaxDistanceDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbGroundAngle"))
            this.groundAngle = context.getResources().getInteger(R.integer.GroundAngleDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbGroundLevel"))
            this.groundLevel = context.getResources().getInteger(R.integer.GroundLevelDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbFlowerSize"))
            this.flowerSize = context.getResources().getInteger(R.integer.FlowerSizeDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbFlowerCount"))
            this.flowerCount = context.getResources().getInteger(R.integer.FlowerCountDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbFlowerRowCount"))
            this.flowerRowCount = context.getResources().getInteger(R.integer.FlowerRowCountDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbGrassRowCount"))
            this.grassRowCount = context.getResources().getInteger(R.integer.GrassRowCountDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbShowGrass"))
            this.showGrass = context.getResources().getBoolean(R.bool.ShowGrassDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbBackgroundModel"))
            this.backgroundModel = context.getResources().getInteger(R.integer.BackgroundModelDefault);
        if (!context.getResources().getString(R.string.freeControls).contains("sbBackgroundDistance"))
            this.backgroundDistance = context.getResources().getInteger(R.integer.BackgroundDistanceDefault);
        // Names must match exactly, prefix included: showBackground is matched as
        // "cbShowBackground" while showGrass is matched as "sbShowGrass".
        if (!context.getResources().getString(R.string.freeControls).contains("cbShowBackground"))
            this.showBackground = context.getResources().getBoolean(R.bool.ShowBackgroundDefault);
        // This is the last reset; randomFlowerOrder and particleSize have no check, so they are
        // never reset here.
        if (!context.getResources().getString(R.string.freeControls).contains("sbParticleCount"))
            this.particleCount = context.getResources().getInteger(R.integer.ParticleCountDefault);
    }
}
