package ru.prinenia.Tools;

public final class UnitType {

  /**
   * Example: quantity("2", "kgm") gives "2 кг"; an unknown unit gives "2 шт.".
   */
  public static String quantity(String q, String unit) {
    return String.format("%s %s", q, getUnitStr(unit));
  }

  /**
   * Maps a unit code to its short display name.
   */
  public static String getUnitStr(String unitName) {
    // Null, empty and unrecognised codes all fall back to pieces, so the result is never null.
    if (Util.isEmpty(unitName))
      return "шт.";
    switch (unitName) {
      // Several codes share one display name (pce/pcs, mtr/m, ltr/l, kg/kgm, grm/g).
      case "pce":   return "шт.";  // штука
      case "pcs":   return "шт.";  // штука
      case "grm":   return "г";    // грамм
  // длина
      case "mtr":   return "м";    // метр (base unit)
      case "cmt":   return "см";    // сентиметр
      case "dmt":   return "дм";    // децттиметр ...
      case "mmt":   return "мм";
      case "m":     return "м";
      case "kmt":   return "км";
  // площадь
      case "mtk":   return "м²";    // квадректный метр (base unit)
      case "dmk":   return "дм²";
      case "m2":    return "м²";
  // обьем
      case "ltr":   return "л";     // литр (base unit)
      case "l":     return "л";     // литр (base unit)
      case "mlt":   return "мл";     // миллелитр
      case "mtq":   return "м³";     // кубический метр (base unit)
      case "dmq":   return "дм³";     // дециметр кубичиский (литр)
      case "cmq":   return "см³";     // сантиметр кубический (миллилитр)
  // вес, масса
      case "kg":    return "кг";    // килограмм (base unit)
      case "kgm":   return "кг";
      case "g":     return "г";     // грамм
      case "tne":   return "т";
  // время
      case "hur":   return "ч";
      case "nbb":   return "боб";
      case "lef":   return "л.";

  // packing unit type
      case "set":   return "набор"; // Set
      case "npr":   return "пар";   // Pair
      case "npl":   return "рул";   // Rol
      case "dzp":   return "дюжина упак";   // Dozen pack
      case "nmp":   return "упак";   // No of pack
      case "box":   return "ящ";
      case "sct":   return "секц";
      case "cnp":   return "x100 упак";   // hundred packs
      case "mil":   return "тыс. шт";     // thousand units
      case "cen":   return "x100 шт";   // hundred units
      case "btl":   return "флак";   // bottle

      default:      return "шт.";
    }
  }

}
