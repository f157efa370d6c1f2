/*
 * Builds the air conditioner modes a unit supports from a bit mask, then maps between list
 * positions, mode labels and two-digit codes. Cool and fan only are always listed; bits then add
 * heat, dry and energy saver, and the heat bit also adds auto. getMode, getValueCode and
 * parseByteValue use positions in this per-instance list, while valueCodes and settingLabels are
 * static and filled only by the first instance that finds them empty.
 */
package com.ge.haierapp.attribute.extended;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.IntValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Complex mode attribute that is represented by an int */
public class ModeList extends IntValue {

  private ArrayList<String> modes = new ArrayList<>();
  private HashMap<Integer, String> indexLabels = new HashMap<>();

  /**
   * Keys are mode labels and values the codes "00" to "05"; later instances reuse the labels
   * resolved by whichever instance filled it.
   */
  public static final HashMap<String, String> valueCodes = new HashMap<>();
  private static final HashMap<String, String> settingLabels = new HashMap<>();

  public String coolLabel = "";
  public String fanOnlyLabel = "";
  public String energySaverLabel = "";
  public String heatLabel = "";
  public String dryLabel = "";
  public String autoLabel = "";
  public boolean hasHeat, hasDry, hasEnergySaver;

  public ModeList(int value) {
    super(value);

    // Bit 0 enables heat, bit 1 dry and bit 2 energy saver; e.g. value 5 (binary 101) enables heat
    // and energy saver.
    hasHeat = (value & 0x01) != 0;
    hasDry = (value & 0x02) != 0;
    hasEnergySaver = (value & 0x04) != 0;

    Context context = HaierAppApplication.getInstance().getApplicationContext();

    coolLabel = context.getString(R.string.air_conditioner_fan_mode_cool);
    fanOnlyLabel = context.getString(R.string.air_conditioner_fan_mode_fan_only);
    heatLabel = context.getString(R.string.air_conditioner_fan_mode_heat);
    dryLabel = context.getString(R.string.air_conditioner_fan_mode_dry);
    energySaverLabel = context.getString(R.string.air_conditioner_fan_mode_energy_saver);
    autoLabel = context.getString(R.string.air_conditioner_fan_mode_auto);

    // Order matters because indexes are list positions: for value 5 the list is cool, fan only,
    // heat, energy saver, auto.
    modes.add(coolLabel);
    modes.add(fanOnlyLabel);

    if (hasHeat) {
      modes.add(heatLabel);
    }

    if (hasDry) {
      modes.add(dryLabel);
    }

    if (hasEnergySaver) {
      modes.add(energySaverLabel);
    }

    if (hasHeat) {
      modes.add(autoLabel);
    }

    registerValueCodes();

    registerSettingLabels(context);
  }

  /**
   * Pairs each mode label with a fan setting label; dry has no entry, so parsePairValue returns
   * null for it.
   */
  private void registerSettingLabels(Context context) {
    if (settingLabels.isEmpty()) {
      settingLabels.put(coolLabel, context.getString(R.string.air_conditioner_fan_setting_auto));
      settingLabels.put(fanOnlyLabel, context.getString(R.string.air_conditioner_fan_setting_low));
      settingLabels.put(
          energySaverLabel, context.getString(R.string.air_conditioner_fan_setting_auto));
      settingLabels.put(heatLabel, context.getString(R.string.air_conditioner_fan_setting_low));
      settingLabels.put(autoLabel, context.getString(R.string.air_conditioner_fan_setting_auto));
    }
  }

  private void registerValueCodes() {
    if (valueCodes.isEmpty()) {
      valueCodes.put(coolLabel, "00");
      valueCodes.put(fanOnlyLabel, "01");
      valueCodes.put(energySaverLabel, "02");

      valueCodes.put(heatLabel, "03");
      valueCodes.put(dryLabel, "04");
      valueCodes.put(autoLabel, "05");
    }

    // indexLabels belongs to the instance and starts empty, so this block fills it on every
    // construction with all six modes whatever the mask.
    if (indexLabels.size() <= 0) {
      indexLabels.put(0, coolLabel);
      indexLabels.put(1, fanOnlyLabel);
      indexLabels.put(2, energySaverLabel);

      indexLabels.put(3, heatLabel);
      indexLabels.put(4, dryLabel);
      indexLabels.put(5, autoLabel);
    }
  }

  public int parseByteValue(String modeLabel) {
    return modes.indexOf(modeLabel);
  }

  /**
   * Finds the mode at the list position, then its code; with value 5, index 3 is energy saver
   * giving "02", and an out-of-range index yields an empty string.
   */
  public String getValueCode(int index) {
    String string = "";
    String mode = "";

    mode = getMode(index);

    if (valueCodes.containsKey(mode)) {
      string = valueCodes.get(mode);
    }

    return string;
  }

  public List<String> getModes() {
    return modes;
  }

  public String getMode(int index) {
    if (index < modes.size() && index >= 0) {
      return modes.get(index);
    } else {
      return "";
    }
  }

  public String parsePairValue(String modeCode) {
    return settingLabels.get(modeCode);
  }

  public HashMap<Integer, String> getIndexLabels() {
    return indexLabels;
  }
}
