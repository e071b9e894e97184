/*
 * Names a subset of items and renders it three ways: a predicate over Item flags, a local SQL
 * condition and a remote filter expression in eq/ne syntax. The predicate and SQL forms cover
 * every constant, while toSlFilter distinguishes only INVENTORY, SALES and PURCHASE.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Fn;

public enum ItemFilter {
  ALL, INVENTORY, SALES, PURCHASE,
  CHEESE_CNB, CHEESE_INGREDIENT,
  COATING_PACKAGING, COATING_POWDER;


  //region Predicate and to*
  public Fn.Predicate<Item, ?> toPredicate() {
    switch (this) {
      case INVENTORY:
        return i -> i.isInventoryItem;
      case SALES:
        return i -> i.isSalesItem;
      case PURCHASE:
        return i -> i.isPurchaseItem;
      case CHEESE_CNB:
        return i -> i.isCheeseCnbItem;
      case CHEESE_INGREDIENT:
        return i -> i.isCheeseIngredient;
      case COATING_PACKAGING:
        return i -> i.isCoatingPackaging;
      case COATING_POWDER:
        return i -> i.isCoatingPowder;
      // ALL lands here and accepts every item.
      default:
        return i -> true;
    }
  }

  public String toSqlFilter() {
    switch (this) {
      case INVENTORY:
        return "itemIsInvItem = 1";
      case SALES:
        return "itemIsSalItem = 1";
      case PURCHASE:
        return "itemIsPurItem = 1";
      case CHEESE_CNB:
        return "itemIsCheeseCnbItem = 1";
      case CHEESE_INGREDIENT:
        return "itemIsCheeseIngredient = 1";
      case COATING_PACKAGING:
        return "itemIsCoatingPackaging = 1";
      case COATING_POWDER:
        return "itemIsCoatingPowder = 1";
      case ALL:
        return "1 = 1";
      default:
        // Reached only if a constant is added without a matching case above.
        throw new IllegalArgumentException("Unknown ItemFilter.");
    }
  }

  public String toSlFilter() {
    switch (this) {
      case INVENTORY:
        return "(InventoryItem eq 'Y')";
      case SALES:
        return "(SalesItem eq 'Y')";
      case PURCHASE:
        return "(PurchaseItem eq 'Y')";
      // ALL and the cheese and coating filters all fall back to requiring a non-empty item code,
      // so remotely they are not narrowed by their own flag.
      default:
        return "(ItemCode ne '')";
    }
  }
  //endregion

}
