package app.model;

public final class CellData {
   public int x;
   public int y;
   public int tag;

   public CellData(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Copies the position only; tag stays 0.
    */
   public CellData(CellData other) {
      this.x = other.x;
      this.y = other.y;
   }

   /**
    * Equality and hash use only x and y; tag is ignored. Example: (0,0) hashes to 961 and (1,0) to
    * 992.
    */
   public final int hashCode() {
      return (this.x + 31) * 31 + this.y;
   }

   public final boolean equals(Object obj) {
      boolean result = true;
      if(this != obj) {
         if(obj == null) {
            result = false;
         } else if(this.getClass() != obj.getClass()) {
            result = false;
         } else {
            CellData other = (CellData)obj;
            if(this.x != other.x) {
               result = false;
            } else if(this.y != other.y) {
               result = false;
            }
         }
      }

      return result;
   }

   public final String toString() {
      return "CellData [x=" + this.x + ", y=" + this.y + "]";
   }
}
