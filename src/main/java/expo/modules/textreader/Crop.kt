package expo.modules.textreader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A region of the upright photo, as fractions of its width and height; JS may leave it out. */
class Crop : Record {
  @Field var x: Double = 0.0
  @Field var y: Double = 0.0
  @Field var w: Double = 1.0
  @Field var h: Double = 1.0
}
