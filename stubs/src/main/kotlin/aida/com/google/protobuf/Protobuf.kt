// Stand-in for the AI-backend client's repackaged protobuf runtime (aida.com.google.protobuf): the
// served protobuf-java under the names the plug-in imports.
package aida.com.google.protobuf

typealias Value = com.google.protobuf.Value
typealias Struct = com.google.protobuf.Struct
typealias ListValue = com.google.protobuf.ListValue
typealias NullValue = com.google.protobuf.NullValue
