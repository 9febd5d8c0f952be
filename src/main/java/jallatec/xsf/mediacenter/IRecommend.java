/*
 * Interface extending Android's IInterface and adding no methods of its own.
 */
package jallatec.xsf.mediacenter;

import android.os.IInterface;

public interface IRecommend extends IInterface {
}
