// Stand-in for Expo's records: a Record is an argument that JS passes as a map, each @Field property
// filled from the key of the same name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
